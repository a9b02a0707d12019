/*
 * Keeps events in a static list while stats are off. Each event reaches StatsService as a
 * started-service intent, either one at a time through write or all together through send.
 */
package com.xiaomi.stats.analytics.core;

import android.content.Context;
import android.content.Intent;

import com.xiaomi.stats.analytics.StatsService;
import com.xiaomi.stats.analytics.model.StatEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the events tracked while stats are disabled and sends them to StatsService.
 */
public class PendingEventSender {
    private static final List<StatEvent> pending = new ArrayList<>();

    /**
     * A static synchronized method locks PendingEventSender.class, the same lock send uses when it
     * takes the list.
     */
    public static synchronized void queue(StatEvent event) {
        pending.add(event);
    }

    /** Writes one event into the store through StatsService. */
    public static void write(StatEvent event) {
        Context context = StatsEnvironment.getContext();
        context.startService(new Intent(context, StatsService.class)
                .putExtra(StatsService.KEY_TYPE, StatsService.TYPE_ADD_EVENT)
                .putExtra(StatsService.KEY_EVENT, event));
    }

    public void send() {
        List<StatEvent> events;
        synchronized (PendingEventSender.class) {
            // Copying then clearing under the lock empties the queue in one step. Events queued
            // during the loop wait for the next send, and startService runs without the lock held.
            events = new ArrayList<>(pending);
            pending.clear();
        }
        for (StatEvent event : events) {
            write(event);
        }
    }
}
