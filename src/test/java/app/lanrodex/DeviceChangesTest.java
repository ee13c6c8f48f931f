/*
 * Drives Robolectric's AudioManager shadow and checks how the library reacts: the delegate's
 * device list, the speakerphone route, and the calls that androidsdk records. Before each test,
 * NativeLibLoader.initialize runs. The AudioManager is taken from the kept context because
 * AudioEngineDelegate registered its callbacks on that context's manager. The last test checks
 * that connectivity broadcasts resolve to NetworkChangeReceiver.
 */
package app.lanrodex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioRecordingConfiguration;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.lanrodex.sdk.jni.androidsdk;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioManager;

/** Audio device and recording changes, driven through the AudioManager the library follows. */
@RunWith(RobolectricTestRunner.class)
public class DeviceChangesTest {
  private AudioManager audioManager;

  @Before
  public void load() {
    assertTrue(NativeLibLoader.initialize(RuntimeEnvironment.getApplication()));
    // The services keep the context of the first load for the whole process.
    audioManager = (AudioManager)ContextServices.getInstance().context
        .getSystemService(Context.AUDIO_SERVICE);
  }

  @Test
  public void headsetTurnsSpeakerphoneOffUntilRemoved() {
    ShadowAudioManager shadow = shadowOf(audioManager);
    AudioDeviceInfo headset =
        AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build();
    // Starting with the speakerphone on makes the switch to off observable.
    audioManager.setSpeakerphoneOn(true);
    // The counter is static and earlier loads or tests may already have raised it, so it is read
    // here as a baseline.
    int told = androidsdk.audioDevicesChangedCount;

    shadow.addOutputDevice(headset, true);
    // Idling the main looper runs the posted device callback; without it the asserts below would
    // still see the old state.
    shadowOf(Looper.getMainLooper()).idle();
    assertArrayEquals(new AudioDeviceInfo[]{headset},
        ContextServices.getInstance().audioEngineDelegate.audioDevices);
    assertFalse(audioManager.isSpeakerphoneOn());
    // Each change notifies the native side once, so the count rises by 1 after adding and by 2
    // after removing.
    assertEquals(told + 1, androidsdk.audioDevicesChangedCount);

    // Removing the only headset leaves no headset-type output, so the speakerphone is expected to
    // come back on.
    shadow.removeOutputDevice(headset, true);
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(audioManager.isSpeakerphoneOn());
    assertEquals(told + 2, androidsdk.audioDevicesChangedCount);
  }

  @Test
  public void recordingConflictsSwitchTheNativeRecorder() {
    ShadowAudioManager shadow = shadowOf(audioManager);
    AudioRecordingConfiguration other = shadow.createActiveRecordingConfiguration(
        1, MediaRecorder.AudioSource.MIC, "other.app");
    List<AudioRecordingConfiguration> none = Collections.emptyList();
    // This flag is static and shared by the whole process, so the test sets it explicitly and
    // turns it off again before its last check.
    androidsdk.recordingConflictsAvoidanceEnabled = true;

    // With avoidance on, an empty list enables the recorder and two active configurations disable
    // it. A single configuration makes no call, so the value stays null.
    assertEquals(Boolean.TRUE, recorderAfter(shadow, none));
    assertEquals(Boolean.FALSE, recorderAfter(shadow, Arrays.asList(other, other)));
    assertNull(recorderAfter(shadow, Collections.singletonList(other)));
    // With avoidance off, even an empty list makes no call.
    androidsdk.recordingConflictsAvoidanceEnabled = false;
    assertNull(recorderAfter(shadow, none));
  }

  @Test
  public void networkChangeReceiverIsDeclaredForConnectivityChanges() {
    List<ResolveInfo> receivers = RuntimeEnvironment.getApplication().getPackageManager()
        .queryBroadcastReceivers(new Intent(ConnectivityManager.CONNECTIVITY_ACTION), 0);
    assertEquals(1, receivers.size());
    assertEquals(NetworkChangeReceiver.class.getName(), receivers.get(0).activityInfo.name);
  }

  /**
   * Clears the recorded value to null first, so a null result means the change made no
   * vxa_enable_audio_recorder call. It then sets the configurations with callback listeners
   * notified and idles the main looper so the callback runs.
   */
  private static Boolean recorderAfter(ShadowAudioManager shadow,
      List<AudioRecordingConfiguration> configs) {
    androidsdk.audioRecorderEnabled = null;
    shadow.setActiveRecordingConfigurations(configs, true);
    shadowOf(Looper.getMainLooper()).idle();
    return androidsdk.audioRecorderEnabled;
  }
}
