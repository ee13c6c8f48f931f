/*
 * Forwards audio device hot-plug events to the owning audio engine delegate, running the same
 * three-step update for both additions and removals.
 */
package app.lanrodex;

import android.annotation.TargetApi;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.M)
class AudioDeviceChangeCallback extends AudioDeviceCallback {
  private final AudioEngineDelegate owner;

  AudioDeviceChangeCallback(AudioEngineDelegate audioEngineDelegate) {
    this.owner = audioEngineDelegate;
  }

  @Override
  public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
    // Refresh comes before the route update and notification comes last, so listeners see the
    // state after both steps.
    owner.refreshAudioDevices();
    owner.updateAudioRoute();
    owner.notifyAudioDevicesChanged();
  }

  @Override
  public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
    owner.refreshAudioDevices();
    owner.updateAudioRoute();
    owner.notifyAudioDevicesChanged();
  }
}
