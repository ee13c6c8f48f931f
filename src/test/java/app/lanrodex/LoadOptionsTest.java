/*
 * Checks NativeLibLoader.load with bad and good options. A library path that does not exist, or a
 * CA bundle asset that is missing, is expected to fail. A good call is expected to copy the bundle
 * into the cache directory as ca-bundle.crt and record the asset name in LoaderConfig.
 */
package app.lanrodex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoadOptionsTest {
  @Test
  public void missingLibraryOrCaBundleFailsThenLoadCopiesTheBundle() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    String library = new File("target/native/liblanrodex-sdk.so").getAbsolutePath();

    assertFalse(NativeLibLoader.load("/nonexistent/libnone.so", context, null, new String[]{}));
    assertFalse(NativeLibLoader.load(library, context, "missing.crt", new String[]{}));
    // The load is expected to succeed even with null and empty entries among the names.
    assertTrue(NativeLibLoader.load(library, context, "test-ca-bundle.crt",
        new String[]{null, "", "lanrodex-sdk", library}));

    assertArrayEquals(Files.readAllBytes(Paths.get("src/test/assets/test-ca-bundle.crt")),
        Files.readAllBytes(new File(context.getCacheDir(), "ca-bundle.crt").toPath()));
    assertEquals("test-ca-bundle.crt", LoaderConfig.settings.caBundleAssetName);
  }
}
