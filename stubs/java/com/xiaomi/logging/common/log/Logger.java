// Replacement for the push service's logger (outside code).
package com.xiaomi.logging.common.log;

import android.util.Log;

/**
 * Replacement for the push service's logger: writes to android.util.Log.
 */
public class Logger {
    public static void log(Throwable t) {
        Log.w("PushLog", t);
    }
}
