/*
 * Times one request and reports either its duration or its failure to the current StatsTracker
 * under a key built from the URL, version and hashed device id. Call start before finish; fail
 * marks the timer cancelled, so a later finish reports nothing.
 */
package com.xiaomi.passport.stats;

import android.os.SystemClock;

import com.xiaomi.passport.utils.HashedDeviceIdUtil;

public class RequestTimer {
    private boolean cancelled;
    private long startTime;
    private final String url;

    public RequestTimer(String url, String version) {
        this.startTime = -1;
        this.cancelled = false;
        if (url == null) {
            throw new IllegalArgumentException("url can't be null");
        }
        this.url = String.format("http://dummyurl/%s/_ver=%s&hdid=%s", url, version, new HashedDeviceIdUtil().getHashedDeviceIdNoThrow());
    }

    public void start() {
        this.startTime = SystemClock.elapsedRealtime();
    }

    public void finish() {
        if (!this.cancelled) {
            StatsTracker tracker = StatsTracker.getInstance();
            if (tracker != null) {
                // If start was never called, startTime is still -1, so the reported duration is
                // elapsedRealtime() plus 1 ms.
                tracker.onTimer(this.url, SystemClock.elapsedRealtime() - this.startTime);
            }
        }
    }

    public void fail(Exception e) {
        this.cancelled = true;
        StatsTracker tracker = StatsTracker.getInstance();
        // The failure is reported only when both the exception and the tracker are non-null, but
        // the timer is cancelled either way.
        if (e != null && tracker != null) {
            tracker.onException(this.url, e);
        }
    }
}
