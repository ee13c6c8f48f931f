package app.lanrodex;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;

import com.lanrodex.sdk.jni.androidsdk;

/**
 * Follows the output audio devices, routes audio to the speakerphone while no headset is
 * attached, and tells the native side of device changes.
 */
final class AudioEngineDelegate {
  private final AudioManager audioManager;
  AudioDeviceInfo[] audioDevices = new AudioDeviceInfo[0];

  AudioEngineDelegate(Context context) {
    audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      audioManager.registerAudioDeviceCallback(new AudioDeviceChangeCallback(this), null);
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      audioManager.registerAudioRecordingCallback(new RecordingConfigCallback(), null);
    }
  }

  @TargetApi(Build.VERSION_CODES.M)
  void refreshAudioDevices() {
    audioDevices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
  }

  /** The speakerphone is on only while no headset-type output is attached. */
  @TargetApi(Build.VERSION_CODES.M)
  void updateAudioRoute() {
    boolean headset = false;
    for (AudioDeviceInfo device : audioDevices) {
      switch (device.getType()) {
        case AudioDeviceInfo.TYPE_WIRED_HEADSET:
        case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
        case AudioDeviceInfo.TYPE_USB_HEADSET:
        case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
        case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
          headset = true;
          break;
        default:
          break;
      }
    }
    audioManager.setSpeakerphoneOn(!headset);
  }

  void notifyAudioDevicesChanged() {
    androidsdk.vxa_notify_audio_devices_changed();
  }
}
