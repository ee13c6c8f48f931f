package app.lanrodex;

import android.content.Context;

import com.lanrodex.sdk.jni.IJniServices;

import java.io.File;

/**
 * IJniServices implementation that holds the cache directory used by the app.
 */
final class CacheJniServices extends IJniServices {
  private File cacheDir;

  /**
   * Singleton created on first use through the holder class.
   */
  public static CacheJniServices getInstance() {
    return InstanceHolder.instance;
  }

  /**
   * Until this is called, cacheDir is null.
   */
  public void setCacheDir(Context context) {
    cacheDir = context.getCacheDir();
  }

  private static final class InstanceHolder {
    private static CacheJniServices instance = new CacheJniServices();
  }
}
