package app.lanrodex;

/**
 * Platform services handed to the native side at load; the native side calls it.
 */
final class PlatformServices {
  /**
   * Singleton created on first use through the holder class.
   */
  public static PlatformServices getInstance() {
    return InstanceHolder.instance;
  }

  private static final class InstanceHolder {
    private static PlatformServices instance = new PlatformServices();
  }
}
