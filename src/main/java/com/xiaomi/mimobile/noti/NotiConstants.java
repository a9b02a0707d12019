/*
 * Shared names used as intent extra keys, stored preference keys and statistics event categories
 * or actions, plus the free-WiFi notification settings.
 */
package com.xiaomi.mimobile.noti;

public class NotiConstants {
    public static final int VALUE_ONE = 1;
    
    /**
     * These two are joined to form the preference key for the last notification time,
     * "FREE_WIFI100". The limit is also passed to NotificationManager.notify as the notification
     * id.
     */
    public static final String FREE_WIFI_TYPE = "FREE_WIFI";
    public static final int FREE_WIFI_LIMIT = 100;
    
    /**
     * Used three ways: as an intent extra key, as a preference key for the launch source, and as a
     * statistics parameter name.
     */
    public static final String KEY_LAUNCH_FROM = "launchfrom";
    public static final String KEY_TARGET = "target";
    public static final String KEY_NETWORK = "network";
    public static final String KEY_MODEL = "model";
    public static final String KEY_APP_VERSION = "appVersion";
    public static final String KEY_MIUI_VERSION = "miuiVersion";

    /**
     * Names that take the first argument of the report methods are categories. The names after
     * each one are actions within that category.
     */
    public static final String EVENT_WIFI_CONNECTION = "WifiConnection";
    public static final String EVENT_CONNECTION_FINISHED = "ConnectionFinished";
    public static final String EVENT_FREE_WIFI_COUNT = "FreeWifiCount";
    public static final String EVENT_NOTIFY_USER = "NotifyUser";
    public static final String EVENT_WIFI_MANAGER_DOWNLOAD = "WifiManagerDownload";
    /**
     * These two action names also serve as preference keys, set to true when the matching download
     * event fires.
     */
    public static final String EVENT_CLICK_SPEED_DOWNLOAD = "clickSpeedDownload";
    public static final String EVENT_CLICK_BANNER_DOWNLOAD = "clickBannerDownload";
    public static final String EVENT_LAUNCH_MINI_CARD = "launchMiniCard";
    public static final String EVENT_INSTALL_FINISHED_FOR_SPEED = "installFinishedForSpeed";
    public static final String EVENT_INSTALL_FINISHED_FOR_BANNER = "installFinishedForBanner";
    public static final String EVENT_ACTIVATED_FOR_SPEED = "activatedForSpeed";
    public static final String EVENT_ACTIVATED_FOR_BANNER = "activatedForBanner";

    public static final String EVENT_CALL_REMINDER = "CallReminder";
    public static final String EVENT_OBTAIN_MSG_NUM = "ObtainMsgNum";
    public static final String EVENT_SET_CALL_FORWARDING_RESULT = "SetCallForwardingResult";
    public static final String EVENT_NOTIFY_COUNTRY_CODE_CHANGED = "NotifyCountryCodeChanged";

    public static final String EVENT_LAUNCH_FROM_VIRTUAL_SIM = "LaunchFromVirtualSim";
    public static final String EVENT_LAUNCH_FROM_PUSH = "LaunchFromPush";
    public static final String VIRTUAL_SIM = "VirtualSim";
    public static final String PUSH = "Push";
}
