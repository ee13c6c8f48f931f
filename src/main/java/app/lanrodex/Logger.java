package app.lanrodex;

import android.util.Log;

/**
 * A simple logging wrapper class.
 */
class Logger {

  private static boolean silent = false;

  private Logger() {
  }

  /**
   * Writes to both stderr and logcat at error level, tagged with the calling class.
   */
  public static void print(String msg) {
    if (!silent) {
      System.err.println(msg);
      Log.e(callerClassName(), msg);
    }
  }

  public static void logThrowable(Throwable t) {
    if (!silent) {
      t.printStackTrace();
      Log.e(callerClassName(), Log.getStackTraceString(t));
    }
  }

  /** Returns a String containing the name of the class this is called from. */
  private static String callerClassName() {
    // Becomes true at the first Logger frame, so earlier frames such as getStackTrace itself are
    // passed over.
    boolean inLogger = false;

    // Walk the stack
    for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
      String className = element.getClassName();

      // Skip the frames above this class, then return the first frame outside of it
      if (className.equals(Logger.class.getName())) {
        inLogger = true;
      } else if (inLogger) {
        return className;
      }
    }

    // Fallback tag when no frame follows the Logger frames.
    return "Lanrodex";
  }
}
