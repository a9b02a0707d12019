/*
 * Carries the notification page's url and whether all cookies should be removed in an intent's
 * extras: putExtraForNotificationWebView writes both, and getExternalParams reads them back,
 * giving null for a missing url and false for a missing cookie flag.
 */
package com.xiaomi.passport.uicontroller;

import android.content.Intent;

/**
 * The page a notification screen shows, handed over in the intent.
 */
public class NotificationWebView {
    private static final String EXTRA_URL = "notification_url";
    private static final String EXTRA_REMOVE_COOKIES = "need_remove_all_cookies";

    public static class ExternalParams {
        public final String url;
        public final boolean needRemoveAllCookies;

        public ExternalParams(String url, boolean needRemoveAllCookies) {
            this.url = url;
            this.needRemoveAllCookies = needRemoveAllCookies;
        }
    }

    public static void putExtraForNotificationWebView(Intent intent, ExternalParams params) {
        intent.putExtra(EXTRA_URL, params.url);
        intent.putExtra(EXTRA_REMOVE_COOKIES, params.needRemoveAllCookies);
    }

    public static ExternalParams getExternalParams(Intent intent) {
        return new ExternalParams(intent.getStringExtra(EXTRA_URL),
                intent.getBooleanExtra(EXTRA_REMOVE_COOKIES, false));
    }
}
