package app.lanrodex;

import android.content.Context;

/**
 * Context services handed to the native side; holds the app context and starts the audio engine
 * delegate on it.
 */
final class ContextServices {
  Context context;
  AudioEngineDelegate audioEngineDelegate;

  /**
   * Singleton created on first use through the holder class.
   */
  public static ContextServices getInstance() {
    return InstanceHolder.instance;
  }

  /**
   * The delegate starts on the first context only, so a retried load does not register its
   * callbacks twice.
   */
  public void setContext(Context context) {
    this.context = context;
    if (audioEngineDelegate == null) {
      audioEngineDelegate = new AudioEngineDelegate(context);
    }
  }

  private static final class InstanceHolder {
    private static ContextServices instance = new ContextServices();
  }
}
