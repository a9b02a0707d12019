/*
 * Thin wrapper over one private SharedPreferences file, opened by name once in the constructor.
 * The getters fall back to a default, and each save writes a single key.
 */
package com.xiaomi.passport.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtil {
    private final SharedPreferences mPrefs;

    public SharedPreferencesUtil(Context context, String name) {
        mPrefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public String getString(String key) {
        // null when the key is absent.
        return mPrefs.getString(key, null);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return mPrefs.getBoolean(key, defValue);
    }

    public int getInt(String key, int defValue) {
        return mPrefs.getInt(key, defValue);
    }

    public long getLong(String key, long defValue) {
        return mPrefs.getLong(key, defValue);
    }

    public void saveString(String key, String value) {
        // apply updates the in-memory values at once and writes to disk in the background, so the
        // next read from this file already sees the save.
        mPrefs.edit().putString(key, value).apply();
    }

    public void saveBoolean(String key, boolean value) {
        mPrefs.edit().putBoolean(key, value).apply();
    }

    public void saveInt(String key, int value) {
        mPrefs.edit().putInt(key, value).apply();
    }

    public void saveLong(String key, long value) {
        mPrefs.edit().putLong(key, value).apply();
    }
}
