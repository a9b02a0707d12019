package com.xiaomi.passport.utils;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Counts the requests the screens have in flight, so a caller can wait until they are all done.
 */
public class AsyncTestMarker {
    /**
     * Static, so every screen in the process shares one count. It gets back to zero only if each
     * increment is matched by one decrement.
     */
    private static final AtomicInteger sCount = new AtomicInteger();

    public static void increment() {
        sCount.incrementAndGet();
    }

    public static void decrement() {
        sCount.decrementAndGet();
    }
}
