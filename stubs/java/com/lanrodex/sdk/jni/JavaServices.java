package com.lanrodex.sdk.jni;

/**
 * Stand-in for the native SDK's JavaServices, which can't be had here: Initialize keeps the
 * services it is handed for the caller that plays the native side, and writes that caller's
 * timer sample rate into the out parameter.
 */
public final class JavaServices {
  /** Seconds between memory samples, set by the caller playing the native side; 0 for none. */
  public static int timerSampleRate;
  /** ssl, session, platform, network, context and JNI services, as the last call handed them. */
  public static Object[] services;

  private JavaServices() {
  }

  public static void Initialize(Object ssl, Object session, Object platform, INetwork network,
      Object contextServices, IJniServices jniServices, int[] timerSampleRate) {
    services = new Object[]{ssl, session, platform, network, contextServices, jniServices};
    timerSampleRate[0] = JavaServices.timerSampleRate;
  }

  /** The INetwork the last Initialize call was handed. */
  public static INetwork network() {
    return (INetwork) services[3];
  }
}
