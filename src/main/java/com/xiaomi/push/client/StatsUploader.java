/*
 * Collects report items in a batch whose flush logs each item as name=value and then empties the
 * list. scheduleFlush starts a repeating task on the batch's single-thread executor, and that task
 * drives the flushes.
 */
package com.xiaomi.push.client;

import android.util.Log;

import com.xiaomi.protocol.message.ReportItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Batches report items and flushes them on a repeating task; a flush writes the items to the log.
 */
class StatsUploader {

    static class Sender {

        static class Batch {
            /**
             * This is both the first delay and the gap between runs: the first flush comes 10 s
             * after scheduleFlush, then another every 10 s.
             */
            static final long FLUSH_PERIOD_MS = 10000L;
            final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
            final List<ReportItem> pending = new ArrayList<>();
            /**
             * Stays null until the first scheduleFlush. Keeping the future is what stops later
             * calls from starting a second repeating task.
             */
            ScheduledFuture<?> flushFuture;

            void scheduleFlush() {
                if (flushFuture == null) {
                    flushFuture = executor.scheduleAtFixedRate(new BatchFlushTask(this), FLUSH_PERIOD_MS, FLUSH_PERIOD_MS, TimeUnit.MILLISECONDS);
                }
            }

            void flush() {
                for (ReportItem item : pending) {
                    Log.i("StatsUploader", item.name + "=" + item.value);
                }
                // Clearing after the loop means an item logged once is not logged again on the
                // next run.
                pending.clear();
            }
        }
    }
}
