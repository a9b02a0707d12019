/*
 * Turns each tracking call into a StatEvent tagged with a single per-process session id and the
 * current time. The event is then written to the store at once or queued, depending on whether
 * stats are enabled.
 */
package com.xiaomi.stats.analytics;

import android.util.Log;

import com.xiaomi.stats.analytics.core.PendingEventSender;
import com.xiaomi.stats.analytics.model.StatEvent;

import org.json.JSONObject;

import java.util.Map;
import java.util.UUID;

/**
 * Records the app's events: each one goes to StatsService's store, or waits in PendingEventSender
 * while stats are disabled.
 */
public class StatisticsTracker {
    /**
     * Stored as the event's eventType, which EventStore.getEvents filters on.
     */
    public static final long TYPE_EVENT = 1;
    public static final long TYPE_VALUE = 2;
    public static final long TYPE_SIMPLE = 3;
    private static String sessionId;

    public static void trackEvent(String event, String action, Map<String, String> params) {
        track(event, action, null, TYPE_EVENT, params);
    }

    public static void trackEventWithValue(String event, String action, long value, Map<String, String> params) {
        // The value travels as its decimal string, so 42 becomes "42".
        track(event, action, String.valueOf(value), TYPE_VALUE, params);
    }

    public static void trackSimpleEvent(String event, String action) {
        track(event, action, null, TYPE_SIMPLE, null);
    }

    private static void track(String event, String action, String value, long type, Map<String, String> params) {
        ensureInitialized();
        // params becomes a JSON string, so a map {a=1} gives {"a":"1"}; a null map stays null.
        StatEvent statEvent = new StatEvent(sessionId, event, action, value, type, System.currentTimeMillis(),
                params == null ? null : new JSONObject(params).toString());
        if (StatsConfig.isStatEnabled()) {
            PendingEventSender.write(statEvent);
        } else {
            PendingEventSender.queue(statEvent);
        }
    }

    /** Starts the session the events are recorded under. */
    static synchronized void ensureInitialized() {
        // The check is synchronized so two first calls cannot create different ids. The id then
        // lasts for the life of the process.
        if (sessionId == null) {
            sessionId = UUID.randomUUID().toString();
        }
    }

    static void logError(String error) {
        Log.e("Stats", error);
    }
}
