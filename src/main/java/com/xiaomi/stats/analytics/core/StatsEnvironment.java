/*
 * Gives the stats code the application context from NotiApplication, and logs under the tag
 * "Stats", the same tag StatisticsTracker.logError uses.
 */
package com.xiaomi.stats.analytics.core;

import android.content.Context;
import android.util.Log;

import com.xiaomi.mimobile.noti.NotiApplication;

/**
 * The stats module's context (the app's) and its log.
 */
public class StatsEnvironment {
    private static final String TAG = "Stats";

    public static void info(String msg) {
        Log.i(TAG, msg);
    }

    public static void warn(String msg) {
        Log.w(TAG, msg);
    }

    public static Context getContext() {
        return NotiApplication.getContext();
    }
}
