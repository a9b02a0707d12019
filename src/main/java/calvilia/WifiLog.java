/*
 * Gates all Wi-Fi logging behind one switch. debug and log write at debug level under a fixed tag;
 * i and info write at info level under the caller's tag.
 */
package calvilia;

import android.util.Log;

/**
 * Log output of the Wi-Fi screen and its manager; silent until setLogEnable(true).
 */
public class WifiLog {
  private static final String TAG = "WifiSDK";
  /**
   * Volatile, so a switch set on one thread is seen by logging on others.
   */
  private static volatile boolean enabled = false;

  public static void setLogEnable(boolean enable) {
    enabled = enable;
  }

  public static void debug(String msg) {
    if (enabled) Log.d(TAG, msg);
  }

  public static void log(String msg) {
    if (enabled) Log.d(TAG, msg);
  }

  public static void i(String tag, String msg) {
    if (enabled) Log.i(tag, msg);
  }

  public static void info(String tag, String msg) {
    if (enabled) Log.i(tag, msg);
  }
}
