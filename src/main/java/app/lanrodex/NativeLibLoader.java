package app.lanrodex;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;
import android.util.Log;

import com.lanrodex.sdk.jni.JavaServices;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

/** Native loading dispatch and setup. */
public final class NativeLibLoader {
  /**
   * Set only after every step below succeeds, so a failed call can be retried; once set, later
   * calls return true without loading anything.
   */
  private static boolean loaded = false;
  private static Timer timer = new Timer(true);

  /**
   * Loads the lanrodex-sdk and initializes its service callbacks.
   *
   * @param context the context owning this Activity (or test).
   * @return true if the setup was successful, false otherwise.
   */
  public static boolean initialize(Context context) {
    // Loads the bundled lanrodex-sdk by library name, with no CA bundle and no extra libraries.
    return load(null, context, null /* CA bundle asset name, no defaults */, new String[]{});
  }

  /**
   * Loads the lanrodex-sdk with optional loader behaviors.
   *
   * @param pathToLibrary path to the lanrodex-sdk library
   * @param context the context owning this Activity (or test).
   * @param caBundleAssetName asset name for the CA bundle for SSL verification
   * @param customLibs array of paths to absolute or relative library names
   * @return true if the setup was successful, false otherwise.
   */
  public static boolean load(String pathToLibrary, Context context,
      String caBundleAssetName, String[] customLibs) {
    if (loaded) {
      return true;
    }

    try {
      if (pathToLibrary != null) {
        System.load(pathToLibrary);
      } else {
        System.loadLibrary("lanrodex-sdk");
      }

      // Extra libraries load after lanrodex-sdk. Absolute paths go through System.load and bare names
      // through System.loadLibrary; null or empty entries are skipped.
      for (String custom : customLibs) {
        if (custom != null && custom.length() > 0) {
          if(new File(custom).isAbsolute()) {
            System.load(custom);
          } else {
            System.loadLibrary(custom);
          }
        }
      }
    } catch (Exception | UnsatisfiedLinkError exception) {
      Logger.logThrowable(exception);
      return false;
    }

    // The service singletons get the context here so they already hold it when they are passed to
    // JavaServices.Initialize below.
    ContextServices.getInstance().setContext(context);
    LanrodexNetwork.getInstance().setContext(context);
    CacheJniServices.getInstance().setCacheDir(context);
    LoaderConfig.set(new LoaderConfig.Settings(context, caBundleAssetName));

    if (caBundleAssetName != null) {
      String cacheDirName = context.getCacheDir().getAbsolutePath();
      InputStream in = null;
      FileOutputStream out = null;
      try {
        in = context.getAssets().open(caBundleAssetName);
        // The asset is copied to a fixed name in the cache dir, overwriting any earlier copy. A
        // failed copy fails the whole load and leaves loaded false.
        out = new FileOutputStream(cacheDirName + "/ca-bundle.crt");
        StreamUtils.copy(in, out);
      } catch (IOException ex) {
        Logger.logThrowable(ex);
        return false;
      } finally {
        StreamUtils.closeQuietly(out);
        StreamUtils.closeQuietly(in);
      }
    }
    SslServices ssl = SslServices.getInstance();
    SessionDelegate sessionDelegate = SessionDelegate.getInstance();
    PlatformServices platform = PlatformServices.getInstance();

    // Initialize the Lanrodex Stub, providing all the required Lanrodex "Service Callbacks".
    int[] timerSampleRate = {0};
    // timerSampleRate is an out parameter and stays 0 unless the native side writes a value into
    // it.
    JavaServices.Initialize(ssl, sessionDelegate, platform, LanrodexNetwork.getInstance(),
                            ContextServices.getInstance(), CacheJniServices.getInstance(),
                            timerSampleRate);
    // A positive rate is in seconds: memory is logged after a 1 s delay and then every rate
    // seconds, so 5 gives a 5000 ms period. The timer thread is a daemon.
    if (timerSampleRate[0] > 0) {
      timer.scheduleAtFixedRate(new TimerTask() {
        @Override
        public void run() {
          ActivityManager mgr = (ActivityManager)context.getSystemService(
              Context.ACTIVITY_SERVICE);
          Debug.MemoryInfo[] info = mgr.getProcessMemoryInfo(
              new int[]{android.os.Process.myPid()});
          // Nine figures for dalvik, native and other memory, each as private dirty, PSS and
          // shared dirty.
          Log.d("java_memory", String.format("%d/%d/%d/%d/%d/%d/%d/%d/%d",
            info[0].dalvikPrivateDirty, info[0].dalvikPss, info[0].dalvikSharedDirty,
            info[0].nativePrivateDirty, info[0].nativePss, info[0].nativeSharedDirty,
            info[0].otherPrivateDirty, info[0].otherPss, info[0].otherSharedDirty));
        }
      }, 1000, timerSampleRate[0] * 1000);
    }
    loaded = true;
    return true;
  }
}
