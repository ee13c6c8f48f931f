package app.lanrodex;

/**
 * SSL services handed to the native side at load; the native side calls it.
 */
final class SslServices {
  /**
   * Singleton created on first use through the holder class.
   */
  public static SslServices getInstance() {
    return InstanceHolder.instance;
  }

  private static final class InstanceHolder {
    private static SslServices instance = new SslServices();
  }
}
