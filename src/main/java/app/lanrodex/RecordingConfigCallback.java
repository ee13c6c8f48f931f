/*
 * Switches the SDK's audio recorder on or off as the set of active recordings changes, but only
 * when the SDK reports that conflict avoidance is enabled.
 */
package app.lanrodex;

import android.annotation.TargetApi;
import android.media.AudioManager;
import android.media.AudioRecordingConfiguration;
import android.os.Build;

import com.lanrodex.sdk.jni.androidsdk;

import java.util.List;

@TargetApi(Build.VERSION_CODES.N)
class RecordingConfigCallback extends AudioManager.AudioRecordingCallback {
  @Override
  public void onRecordingConfigChanged(List<AudioRecordingConfiguration> configs) {
    super.onRecordingConfigChanged(configs);
    // enable the recorder only when no other recording is active
    if (configs.size() != 1 &&
        androidsdk.vxa_get_mobile_recording_conflicts_avoidance_enabled()) {
      // Zero configs enable the recorder and two or more disable it; a count of exactly one never
      // reaches here.
      androidsdk.vxa_enable_audio_recorder(configs.size() == 0);
    }
  }
}
