/*
 * Sets extra options on a Notification by reflection: each method reads the declared field
 * extraNotification and calls a boolean setter on that object. If the field or method is absent,
 * the exception is caught and logged as a warning, and the notification is left unchanged for the
 * caller to post.
 */
package com.xiaomi.mimobile.noti;

import android.app.Notification;
import android.util.Log;

public class MiuiNotificationUtils {
    private static String logTag = "Noti-MiuiNotificationUtils";

    // 允许MIUI系统在顶部弹出通知
    public static void enableFloatWindow(Notification notification, boolean enable) {
        try {
            Object miuiNoti = notification.getClass().getDeclaredField("extraNotification").get(notification);
            miuiNoti.getClass().getDeclaredMethod("setEnableFloat", boolean.class).invoke(miuiNoti, enable);
        } catch (Exception e) {
            Log.w(logTag, "failed invoke extraNotification.setEnableFloat", e);
        }
    }

    // 启用通知自定义图标
    public static void enableCustomizedIcon(Notification notification) {
        try {
            Object miuiNoti = notification.getClass().getDeclaredField("extraNotification").get(notification);
            miuiNoti.getClass().getDeclaredMethod("setCustomizedIcon", boolean.class).invoke(miuiNoti, true);
        } catch (Exception e) {
            Log.w(logTag, "failed invoke extraNotification.setCustomizedIcon", e);
        }
    }
}
