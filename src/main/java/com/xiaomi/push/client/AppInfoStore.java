/*
 * Keeps one store per process, built lazily on the application context. It writes a package's
 * registration id and secret as two string entries keyed by the package name.
 */
package com.xiaomi.push.client;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps each package's push registration (regId, regSecret) in SharedPreferences.
 */
public class AppInfoStore {
    private static AppInfoStore instance;
    private final SharedPreferences prefs;

    public static class AppInfo {
        String regId;
        String regSecret;

        void setRegistration(String regId, String regSecret) {
            this.regId = regId;
            this.regSecret = regSecret;
        }
    }

    private AppInfoStore(Context context) {
        prefs = context.getSharedPreferences("push_app_info", Context.MODE_PRIVATE);
    }

    static synchronized AppInfoStore getInstance(Context context) {
        if (instance == null) {
            // Keeping the application context means the singleton holds no activity.
            instance = new AppInfoStore(context.getApplicationContext());
        }
        return instance;
    }

    void put(String packageName, AppInfo appInfo) {
        // Keys are the package name plus ".regId" or ".regSecret", for example "a.b.regId". commit
        // writes to disk before returning.
        prefs.edit().putString(packageName + ".regId", appInfo.regId)
                .putString(packageName + ".regSecret", appInfo.regSecret).commit();
    }
}
