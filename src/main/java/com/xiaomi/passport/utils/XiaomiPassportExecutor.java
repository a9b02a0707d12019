package com.xiaomi.passport.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The one pool the account screens run their requests on.
 */
public class XiaomiPassportExecutor {
    /**
     * A cached pool makes threads as needed and ends idle ones after a minute, so requests started
     * together all run at once, with no upper limit.
     */
    private static final ExecutorService SINGLETON = Executors.newCachedThreadPool();

    public static ExecutorService getSingleton() {
        return SINGLETON;
    }
}
