/*
 * Stores and reads single SharedPreferences values in a named private file. The typed editor
 * method or getter is chosen from the runtime class name of the value or the default.
 */
package com.norlalin.mimobile.noti.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceUtils {

        public static void putPreference(Context ctx, String name,
                                         String key, Object value) {
            // A value of any other type, such as Double, matches no branch, so nothing is put and
            // commit leaves the file unchanged; a null value throws at getClass.
            String type = value.getClass().getSimpleName();
            SharedPreferences sPreferences = ctx.getSharedPreferences(name,
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sPreferences.edit();
            if ("Integer".equals(type)) {
                edit.putInt(key, (Integer) value);
            } else if ("Boolean".equals(type)) {
                edit.putBoolean(key, (Boolean) value);
            } else if ("String".equals(type)) {
                edit.putString(key, (String) value);
            } else if ("Float".equals(type)) {
                edit.putFloat(key, (Float) value);
            } else if ("Long".equals(type)){
                edit.putLong(key, (Long)value);
            }
            // commit writes synchronously and returns whether it succeeded; that result is not
            // used here.
            edit.commit();
        }

        @SuppressWarnings("unchecked")
        public static <T> T getPreference(Context ctx, String name,
                                          String key,Object defVal) {
            // The default's class chooses the getter, so it must be the type the value was stored
            // with: a defVal of 0 (Integer) reads with getInt. Unsupported types throw rather than
            // return null.
            String type = defVal.getClass().getSimpleName();
            Object preference = null;
            SharedPreferences sPreferences = ctx.getSharedPreferences(name,
                    Context.MODE_PRIVATE);
            if ("Integer".equals(type)) {
                preference = sPreferences.getInt(key, (Integer) defVal);
            } else if ("Boolean".equals(type)) {
                preference = sPreferences.getBoolean(key, (Boolean) defVal);
            } else if ("String".equals(type)) {
                preference = sPreferences.getString(key, (String) defVal);
            } else if ("Float".equals(type)) {
                preference = sPreferences.getFloat(key, (Float) defVal);
            } else if ("Long".equals(type)){
                preference = sPreferences.getLong(key, (Long)defVal);
            }else {
                throw new RuntimeException("get SharedPrefrences error!!");
            }
            // The unchecked cast fails only at the caller's assignment, when T differs from the
            // type that was read.
            return (T) preference;
        }
    }
