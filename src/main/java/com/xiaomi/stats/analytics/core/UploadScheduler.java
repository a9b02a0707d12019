package com.xiaomi.stats.analytics.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Runs the store's upload at the time asked for; an upload reports the stored events to the log.
 */
public class UploadScheduler {
    private static Handler handler;

    /**
     * ctx is unused; posts go to the main thread.
     */
    public static synchronized void init(Context ctx) {
        handler = new Handler(Looper.getMainLooper());
    }

    static synchronized void schedule(long timeMillis, Runnable upload) {
        if (handler == null) {
            init(StatsEnvironment.getContext());
        }
        // Drops any earlier upload so only the latest runs. A target 5 000 ms ahead posts at
        // uptime + 5 000; a past target runs at once.
        handler.removeCallbacksAndMessages(null);
        handler.postAtTime(upload, SystemClock.uptimeMillis() + Math.max(0, timeMillis - System.currentTimeMillis()));
    }
}
