/*
 * Checks what NativeLibLoader.initialize does with the application context. The native library is
 * mapped into the process and JavaServices receives the six singletons in a fixed order. The
 * context reaches ContextServices, LanrodexNetwork's cache folder, CacheJniServices' cacheDir, and
 * LoaderConfig, which records no CA bundle asset.
 */
package app.lanrodex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lanrodex.sdk.jni.JavaServices;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NativeLibLoaderTest {
  @Test
  public void initializeLoadsLibraryAndHandsServicesTheContext() throws Exception {
    Context context = RuntimeEnvironment.getApplication();

    assertTrue(NativeLibLoader.initialize(context));

    // /proc/self/maps lists the files mapped into this process, so the library's name there shows
    // it was really loaded.
    assertTrue(Files.readString(Paths.get("/proc/self/maps")).contains("/liblanrodex-sdk.so"));
    assertArrayEquals(new Object[]{SslServices.getInstance(), SessionDelegate.getInstance(),
        PlatformServices.getInstance(), LanrodexNetwork.getInstance(),
        ContextServices.getInstance(), CacheJniServices.getInstance()}, JavaServices.services);
    assertSame(context, ContextServices.getInstance().context);
    assertEquals(context.getCacheDir().getAbsolutePath(),
        new String(LanrodexNetwork.getInstance().getCacheFolder()));
    // cacheDir is private, so it is read through reflection.
    Field cacheDir = CacheJniServices.class.getDeclaredField("cacheDir");
    cacheDir.setAccessible(true);
    assertEquals(context.getCacheDir(), cacheDir.get(CacheJniServices.getInstance()));
    assertSame(context, LoaderConfig.settings.context);
    assertNull(LoaderConfig.settings.caBundleAssetName);

    // Once loaded, a library path that does not exist is never looked at.
    assertTrue(NativeLibLoader.load("/nonexistent/libnone.so", context, null, new String[]{}));
  }
}
