/*
 * Thin static wrappers over android.util.Log, one per level, with tag and message passed through
 * unchanged.
 */
package com.xiaomi.d.support;

import android.util.Log;

/**
 * Log calls of the SDK parts, written to android.util.Log under the caller's tag.
 */
public class Logger {

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void info(String tag, String msg, Throwable t) {
        Log.i(tag, msg, t);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void warn(String tag, String msg, Throwable t) {
        Log.w(tag, msg, t);
    }

    /**
     * Same as warn with a throwable; both names write a warning.
     */
    public static void w(String tag, String msg, Throwable t) {
        Log.w(tag, msg, t);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void error(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }

    /**
     * Logs at error level with an empty message, so only the throwable's stack trace carries
     * detail.
     */
    public static void exception(String tag, Throwable t) {
        Log.e(tag, "", t);
    }
}
