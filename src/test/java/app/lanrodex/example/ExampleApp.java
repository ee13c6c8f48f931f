package app.lanrodex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.lanrodex.NativeLibLoader;

import com.lanrodex.sdk.jni.INetwork;
import com.lanrodex.sdk.jni.JavaServices;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * Example host, run by the README's start command: it loads the library as an app does, then
 * calls the network service as the native side does, and prints what came back.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {
  @Test
  public void run() throws Exception {
    // The device: Robolectric's default network has no type name, so it is on Wi-Fi here.
    Application app = RuntimeEnvironment.getApplication();
    NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
    ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
    shadowOf((ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE))
        .setActiveNetworkInfo(wifi);

    // The app's part.
    System.out.println("initialize: " + NativeLibLoader.initialize(app));

    // The native side's part.
    INetwork network = JavaServices.network();
    System.out.println("application UUID: " + new String(network.getApplicationUUID()));
    System.out.println("network type: " + new String(network.getNetworkType()));

    try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      new Thread(() -> echo(server)).start();
      int handle = 1;
      String host = InetAddress.getLoopbackAddress().getHostAddress();
      System.out.println("createTlsSocket: "
          + network.createTlsSocket(handle, host, server.getLocalPort(), false));
      byte[] message = "hello lanrodex".getBytes();
      System.out.println("writeData: " + network.writeData(handle, message));
      for (int i = 0; i < 100 && network.receivedData(handle).length < message.length; i++) {
        Thread.sleep(50);
      }
      System.out.println("echoed: " + new String(network.receivedData(handle)));
      network.destroyTlsSocket(handle);
    }
  }

  private static void echo(ServerSocket server) {
    try (Socket socket = server.accept()) {
      InputStream in = socket.getInputStream();
      OutputStream out = socket.getOutputStream();
      byte[] buffer = new byte[4096];
      for (int len = in.read(buffer); len > 0; len = in.read(buffer)) {
        out.write(buffer, 0, len);
      }
    } catch (IOException ignored) {
      // the connection ends when the example destroys its socket
    }
  }
}
