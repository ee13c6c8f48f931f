package com.lanrodex.sdk.jni;

/**
 * Stand-in for the native SDK's androidsdk functions, which can't be had here: the conflict
 * avoidance flag is set by the caller that plays the native side, and the calls into the native
 * side are kept for that caller to read back.
 */
public final class androidsdk {
  public static volatile boolean recordingConflictsAvoidanceEnabled;
  /** The last value handed to vxa_enable_audio_recorder; null until it is called. */
  public static volatile Boolean audioRecorderEnabled;
  public static volatile int audioDevicesChangedCount;

  private androidsdk() {
  }

  public static boolean vxa_get_mobile_recording_conflicts_avoidance_enabled() {
    return recordingConflictsAvoidanceEnabled;
  }

  public static void vxa_enable_audio_recorder(boolean enable) {
    audioRecorderEnabled = enable;
  }

  public static void vxa_notify_audio_devices_changed() {
    audioDevicesChangedCount++;
  }
}
