/*
 * Reads and writes small values in the app's default SharedPreferences. Every write uses commit(),
 * which writes to storage before returning. Most methods go through the application context, so
 * any context may be passed.
 */
package com.xiaomi.mimobile.noti;

import android.content.Context;
import android.preference.PreferenceManager;

public class UserPreferenceManager {
    private static final String logTag = "Noti-UserPreferenceManager";

    private static final String KEY_ACCEPT_PRIVACY = "accept_privacy";

    public static void setLaunchFrom(Context context, String launchFrom) {
        PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit().putString(NotiConstants.KEY_LAUNCH_FROM, launchFrom).commit();
    }

    public static String getLaunchFrom(Context context) {
        // Returns null when no launch source was ever stored.
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getString(NotiConstants.KEY_LAUNCH_FROM, null);
    }

    public static void setBooleanFlag(Context context, String key) {
        PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit().putBoolean(key, true).commit();
    }

    public static boolean getBooleanFlag(Context context, String key) {
        // A key that was never set reads as false.
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getBoolean(key, false);
    }

    public static void removeKey(Context context, String key) {
        PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit().remove(key).commit();
    }

    public static void saveTimestamp(Context context, String notifyType, int notifyLimit) {
        // The key is type joined with limit, so "FREE_WIFI" and 100 give "FREE_WIFI100". The
        // stored value is the current time in milliseconds.
        PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit().putLong(notifyType + notifyLimit, System.currentTimeMillis()).commit();
    }

    public static long getTimestamp(Context context, String notifyType, int notifyLimit) {
        // Returns -1 when nothing was saved, which makes CommonUtil's interval check pass.
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getLong(notifyType + notifyLimit, -1L);
    }

    public static void setPrivacyAccepted(Context context) {
        // Uses the passed context directly. Default preferences are named by package, so this
        // still resolves to the same file as the other methods.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(KEY_ACCEPT_PRIVACY, true).commit();
    }

    public static boolean isPrivacyAccepted(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_ACCEPT_PRIVACY, false);
    }
}
