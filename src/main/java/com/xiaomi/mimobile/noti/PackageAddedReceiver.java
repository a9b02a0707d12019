package com.xiaomi.mimobile.noti;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Registered once the market was opened for the WiFi manager app: when that app is installed, it
 * reports the install for the button that led there (speed test or banner, the flags set on
 * their download events) and clears the flags.
 */
public class PackageAddedReceiver extends BroadcastReceiver {
    private static final String WIFI_MANAGER_PACKAGE = "com.tencent.wifimanager";
    private static PackageAddedReceiver registered;

    public static synchronized void register(Context context) {
        // At most one receiver exists, so opening the market again does not register a second one.
        if (registered != null) {
            return;
        }
        registered = new PackageAddedReceiver();
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        // Without the package scheme, ACTION_PACKAGE_ADDED broadcasts never match the filter.
        filter.addDataScheme("package");
        context.getApplicationContext().registerReceiver(registered, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getData() == null
                || !WIFI_MANAGER_PACKAGE.equals(intent.getData().getSchemeSpecificPart())) {
            return;
        }
        // Each flag is checked on its own, so both events are reported if both buttons were used.
        reportInstall(context, NotiConstants.EVENT_CLICK_SPEED_DOWNLOAD, NotiConstants.EVENT_INSTALL_FINISHED_FOR_SPEED);
        reportInstall(context, NotiConstants.EVENT_CLICK_BANNER_DOWNLOAD, NotiConstants.EVENT_INSTALL_FINISHED_FOR_BANNER);
        synchronized (PackageAddedReceiver.class) {
            // Unregisters from the same application context used by register, under the same lock.
            context.getApplicationContext().unregisterReceiver(this);
            registered = null;
        }
    }

    private static void reportInstall(Context context, String flag, String action) {
        if (UserPreferenceManager.getBooleanFlag(context, flag)) {
            CommonUtil.reportEvent(NotiConstants.EVENT_WIFI_MANAGER_DOWNLOAD, action, CommonUtil.buildCommonParams(context));
            UserPreferenceManager.removeKey(context, flag);
        }
    }
}
