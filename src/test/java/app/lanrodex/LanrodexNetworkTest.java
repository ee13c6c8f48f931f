/*
 * Plays the native side against the INetwork that NativeLibLoader.initialize handed to
 * JavaServices, using real loopback sockets. The tests cover plain connect, write, receive and
 * destroy, upgrading to TLS against a keytool-made certificate, and a failed upgrade that leaves
 * the plain stream writable. They also cover the stored application UUID and the device facts read
 * from the Robolectric context. Incoming bytes are read back through INetwork.receivedData, which
 * collects what onPacketReceived got, so received polls it until enough bytes arrive.
 */
package app.lanrodex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.lanrodex.sdk.jni.INetwork;
import com.lanrodex.sdk.jni.JavaServices;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.concurrent.CompletableFuture;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/** The INetwork that JavaServices received, called as the native side calls it. */
@RunWith(RobolectricTestRunner.class)
public class LanrodexNetworkTest {
  /**
   * Matches the dns SAN of the certificate that trustLoopbackCertificate makes.
   */
  private static final String HOST = "localhost";
  private Context context;
  private INetwork network;

  @Before
  public void load() {
    assertTrue(NativeLibLoader.initialize(RuntimeEnvironment.getApplication()));
    // The services keep the context of the first load for the whole process.
    context = ContextServices.getInstance().context;
    network = JavaServices.network();
  }

  @Test
  public void socketsConnectWriteReceiveAndDestroy() throws Exception {
    // Binding and then closing a server socket yields a port nothing listens on, so
    // createTlsSocket is expected to fail there with -1.
    int closedPort;
    try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      closedPort = closed.getLocalPort();
    }
    assertEquals(-1, network.createTlsSocket(2, HOST, closedPort, false));

    try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      // 0 means connected; the handle number is chosen by the caller and names the socket in every
      // later call.
      assertEquals(0, network.createTlsSocket(1, HOST, server.getLocalPort(), true));
      Socket peer = server.accept();
      // A 10 second read timeout makes a broken test fail instead of hang.
      peer.setSoTimeout(10000);

      assertEquals(4, network.writeData(1, "ping".getBytes()));
      network.flush(1);
      // TCP may split the data, so readUntil keeps reading until the whole word is there.
      assertEquals("ping", readUntil(peer.getInputStream(), "ping"));
      peer.getOutputStream().write("pong".getBytes());
      assertEquals("pong", received(1, 4));

      network.destroyTlsSocket(1);
      // After destroy the peer reads end of stream. Writes to the destroyed handle, and to a
      // handle never created such as 99, return -1.
      assertEquals(-1, peer.getInputStream().read());
      assertEquals(-1, network.writeData(1, "late".getBytes()));
      assertEquals(-1, network.writeData(99, "none".getBytes()));
    }
  }

  @Test
  public void upgradeToSslCarriesBytesOverTls() throws Exception {
    SSLContext serverContext = trustLoopbackCertificate();
    // A handle with no socket gives 0, the same result as a failed upgrade.
    assertEquals(0, network.upgradeToSsl(42, HOST));

    try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      assertEquals(0, network.createTlsSocket(3, HOST, server.getLocalPort(), false));
      Socket peer = server.accept();
      peer.setSoTimeout(10000);
      // The accepted plain socket is wrapped in server-mode TLS; false keeps the underlying socket
      // open when the TLS layer closes.
      SSLSocket tlsPeer = (SSLSocket)serverContext.getSocketFactory()
          .createSocket(peer, HOST, peer.getPort(), false);
      tlsPeer.setUseClientMode(false);
      // The server side handshakes on another thread so it can proceed while upgradeToSsl drives
      // the client side on this one.
      CompletableFuture<Void> handshake = CompletableFuture.runAsync(() -> {
        try {
          tlsPeer.startHandshake();
        } catch (IOException e) {
          throw new RuntimeException(e);
        }
      });

      // 1 means the connection now runs over TLS; get below rethrows any server-side handshake
      // failure.
      assertEquals(1, network.upgradeToSsl(3, HOST));
      handshake.get();
      assertEquals(6, network.writeData(3, "secret".getBytes()));
      assertEquals("secret", readUntil(tlsPeer.getInputStream(), "secret"));
      tlsPeer.getOutputStream().write("answer".getBytes());
      tlsPeer.getOutputStream().flush();
      assertEquals("answer", received(3, 6));
      network.destroyTlsSocket(3);
    }
  }

  @Test
  public void failedUpgradeKeepsThePlainConnectionWriting() throws Exception {
    try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      assertEquals(0, network.createTlsSocket(4, HOST, server.getLocalPort(), false));
      Socket peer = server.accept();
      peer.setSoTimeout(10000);
      assertEquals(6, network.writeData(4, "before".getBytes()));
      InputStream in = peer.getInputStream();
      readUntil(in, "before");
      // The peer swallows the client hello and answers with plain text that is not a TLS record,
      // so the handshake fails.
      CompletableFuture.runAsync(() -> {
        try {
          in.read(new byte[4096]); // the client hello
          peer.getOutputStream().write("HTTP/1.0 400 no TLS here\r\n\r\n".getBytes());
        } catch (IOException e) {
          throw new RuntimeException(e);
        }
      });

      // The failed upgrade returns 0, yet the same handle still writes plain bytes.
      assertEquals(0, network.upgradeToSsl(4, HOST));
      assertEquals(5, network.writeData(4, "after".getBytes()));
      // Only the end is checked because other bytes may precede "after" on this stream.
      assertTrue(readUntil(in, "after").endsWith("after"));
      network.destroyTlsSocket(4);
    }
  }

  @Test
  public void applicationUuidIsStoredAndACorruptFileGivesNothing() throws Exception {
    String uuid = new String(network.getApplicationUUID());
    // 32 lowercase hex characters; the file in the files directory holds the same text, and a
    // second call returns it unchanged.
    assertTrue(uuid, uuid.matches("[0-9a-f]{32}"));
    File stored = new File(context.getFilesDir(), "lanrodex_uuid.txt");
    assertEquals(uuid, new String(Files.readAllBytes(stored.toPath())));
    assertEquals(uuid, new String(network.getApplicationUUID()));

    // This text is also 32 characters long, so it is the non-hex content and not the length that
    // makes the call return an empty array.
    Files.write(stored.toPath(), "this is not a hex uuid, not one!".getBytes());
    assertArrayEquals(new byte[0], network.getApplicationUUID());
  }

  @Test
  public void deviceAndNetworkFactsComeFromTheContext() throws Exception {
    TelephonyManager telephony =
        (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
    shadowOf(telephony).setNetworkOperatorName("Lanrodex Mobile");
    shadowOf(telephony).setNetworkCountryIso("nl");
    NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
    // newInstance leaves the type name unset, so it is written by reflection; "WIFI" is expected
    // back as "wifi".
    ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
    shadowOf((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE))
        .setActiveNetworkInfo(wifi);

    assertEquals(context.getCacheDir().getAbsolutePath(), new String(network.getCacheFolder()));
    assertEquals("Lanrodex Mobile", new String(network.getCarrier()));
    assertEquals("nl", new String(network.getCountry()));
    assertEquals("wifi", new String(network.getNetworkType()));

    // Addresses are refreshed before they are counted. A loopback address must be among them, and
    // asking for index == count gives an empty array rather than an exception.
    network.refreshIpAddresses();
    boolean loopback = false;
    for (int i = 0; i < network.getNumIpAddresses(); i++) {
      loopback |= InetAddress.getByAddress(network.getIpAddress(i)).isLoopbackAddress();
    }
    assertTrue(loopback);
    assertEquals(0, network.getIpAddress(network.getNumIpAddresses()).length);

    // An instance never handed a context falls back to "." for the cache folder and empty carrier
    // and network type.
    LanrodexNetwork noContext = new LanrodexNetwork();
    assertEquals(".", new String(noContext.getCacheFolder()));
    assertEquals("", new String(noContext.getCarrier()));
    assertEquals("", new String(noContext.getNetworkType()));
  }

  /** Reads until the text has arrived; returns all that was read. */
  private static String readUntil(InputStream in, String text) throws IOException {
    // The check runs on everything read so far, so text split across reads is still found; at end
    // of stream the partial text is returned.
    ByteArrayOutputStream read = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    while (!read.toString().contains(text)) {
      int len = in.read(buffer);
      if (len < 0) {
        break;
      }
      read.write(buffer, 0, len);
    }
    return read.toString();
  }

  /**
   * Polls up to 200 times at 50 ms, about 10 s, then returns whatever has arrived, so a short read
   * shows up in the assertion message.
   */
  private String received(int handle, int length) throws InterruptedException {
    for (int i = 0; i < 200 && network.receivedData(handle).length < length; i++) {
      Thread.sleep(50);
    }
    return new String(network.receivedData(handle));
  }

  /**
   * Makes a certificate for localhost with keytool, makes the default SSLContext trust it and
   * returns a server context that presents it.
   */
  private static SSLContext trustLoopbackCertificate() throws Exception {
    // The temp file is deleted so keytool creates a new keystore at that unique path instead of
    // reading an empty existing file.
    File keyStoreFile = File.createTempFile("lanrodex", ".p12");
    keyStoreFile.delete();
    Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
        "-genkeypair", "-keyalg", "EC", "-alias", "server", "-dname", "CN=localhost",
        "-ext", "SAN=dns:localhost", "-storetype", "PKCS12", "-storepass", "secret",
        "-keystore", keyStoreFile.getPath()).inheritIO().start();
    assertEquals(0, keytool.waitFor());
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(keyStoreFile)) {
      keyStore.load(in, "secret".toCharArray());
    }
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(keyStore, "secret".toCharArray());
    SSLContext serverContext = SSLContext.getInstance("TLS");
    // Null trust managers and random source leave those to the provider's defaults; the server
    // only needs to present its key.
    serverContext.init(keys.getKeyManagers(), null, null);

    // The trust store holds just this certificate, and the client context built from it becomes
    // the process default for the rest of the run.
    KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
    trusted.load(null, null);
    trusted.setCertificateEntry("server", keyStore.getCertificate("server"));
    TrustManagerFactory trust =
        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    trust.init(trusted);
    SSLContext clientContext = SSLContext.getInstance("TLS");
    clientContext.init(null, trust.getTrustManagers(), null);
    SSLContext.setDefault(clientContext);
    return serverContext;
  }
}
