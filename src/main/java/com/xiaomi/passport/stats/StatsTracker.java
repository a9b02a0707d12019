/*
 * Pluggable sink for stats events, exceptions, timers and page starts, reached through one static
 * instance. It starts as a private tracker whose methods all do nothing, and setInstance swaps in
 * a real one; RequestTimer fetches the instance on each report, so a swap takes effect
 * immediately. cleanUrl strips the query from ordinary URLs so that tracking keys do not vary per
 * request.
 */
package com.xiaomi.passport.stats;

import android.app.Activity;
import android.text.TextUtils;

import java.util.Map;

public abstract class StatsTracker {
    private static StatsTracker instance = new NoopStatsTracker();

    public abstract void onEvent(String eventId, String eventMessage);

    public abstract void onEventWithParams(String eventId, String eventMessage, Map<String, String> params);

    public abstract void onException(String eventId, Exception e);

    public abstract void onTimer(String eventId, long duration);

    public abstract void onFlush();

    public abstract void onPageStart(Activity activity, String pageName);

    public static StatsTracker getInstance() {
        return instance;
    }

    public static void setInstance(StatsTracker stats) {
        // Passing null makes getInstance return null, which RequestTimer checks for before
        // reporting.
        instance = stats;
    }

    public static String cleanUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            url = null;
        } else if (!url.startsWith("http://dummyurl/")) {
            String[] parts = url.split("\\?");
            if (parts.length >= 1) {
                url = parts[0];
            }
        }
        return url;
    }

    private static class NoopStatsTracker extends StatsTracker {
        private NoopStatsTracker() {
        }

        @Override
        public void onEvent(String eventId, String eventMessage) {
        }

        @Override
        public void onEventWithParams(String eventId, String eventMessage, Map<String, String> params) {
        }

        @Override
        public void onException(String eventId, Exception exception) {
        }

        @Override
        public void onTimer(String eventId, long duration) {
        }

        @Override
        public void onFlush() {
        }

        @Override
        public void onPageStart(Activity activity, String pageName) {
        }
    }
}
