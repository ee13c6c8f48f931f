/*
 * Checks that a positive timer sample rate, handed back through JavaServices.Initialize, makes the
 * library log process memory figures under the java_memory tag. The shadow gives each figure a
 * distinct value from 1 to 9, so the expected message 1/2/3/4/5/6/7/8/9 also pins their order:
 * dalvik private dirty, PSS, shared dirty, then native, then other.
 */
package app.lanrodex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;
import android.os.Debug;

import com.lanrodex.sdk.jni.JavaServices;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MemorySamplingTest.DeviceMemoryShadow.class)
public class MemorySamplingTest {
  /** The device's memory figures, which Robolectric does not give. */
  @Implements(ActivityManager.class)
  public static class DeviceMemoryShadow extends ShadowActivityManager {
    @Implementation
    protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
      Debug.MemoryInfo info = new Debug.MemoryInfo();
      info.dalvikPrivateDirty = 1;
      info.dalvikPss = 2;
      info.dalvikSharedDirty = 3;
      info.nativePrivateDirty = 4;
      info.nativePss = 5;
      info.nativeSharedDirty = 6;
      info.otherPrivateDirty = 7;
      info.otherPss = 8;
      info.otherSharedDirty = 9;
      return new Debug.MemoryInfo[]{info};
    }
  }

  @Test
  public void positiveSampleRateLogsMemoryFigures() throws Exception {
    // Set before initialize because Initialize copies it into the out parameter during the load.
    JavaServices.timerSampleRate = 1;
    assertTrue(NativeLibLoader.initialize(RuntimeEnvironment.getApplication()));

    List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("java_memory");
    // The log line may arrive later, so it is polled up to 100 times at 50 ms, about 5 s.
    for (int i = 0; i < 100 && logs.isEmpty(); i++) {
      Thread.sleep(50);
      logs = ShadowLog.getLogsForTag("java_memory");
    }
    assertEquals("1/2/3/4/5/6/7/8/9", logs.get(0).msg);
  }
}
