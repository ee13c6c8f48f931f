package app.lanrodex;

/**
 * Session delegate handed to the native side at load; the native side calls it.
 */
final class SessionDelegate {
  /**
   * Singleton created on first use through the holder class.
   */
  public static SessionDelegate getInstance() {
    return InstanceHolder.instance;
  }

  private static final class InstanceHolder {
    private static SessionDelegate instance = new SessionDelegate();
  }
}
