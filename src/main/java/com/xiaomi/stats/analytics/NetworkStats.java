/*
 * Collects connection events in one static list. record is synchronized on the class, so
 * concurrent records do not interleave their adds.
 */
package com.xiaomi.stats.analytics;

import com.xiaomi.stats.analytics.model.ConnectionEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the connection events SocketConnectTimer records.
 */
public class NetworkStats {
    static final List<ConnectionEvent> events = new ArrayList<>();

    public static synchronized void record(ConnectionEvent event) {
        events.add(event);
    }
}
