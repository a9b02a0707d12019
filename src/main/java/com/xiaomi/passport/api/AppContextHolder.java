package com.xiaomi.passport.api;

import android.app.Application;
import android.content.Context;

/**
 * The application context of the account SDK, set once by the app (or the first screen) and read
 * wherever the SDK needs a context without being handed one.
 */
public class AppContextHolder {
    /**
     * Volatile so a context set on one thread is seen on others. It is null until init or
     * setApplicationContext runs.
     */
    private static volatile Context sContext;

    public static void init(Application application) {
        setApplicationContext(application);
    }

    public static void setApplicationContext(Application application) {
        // Keeps the application's context rather than the object passed in, so no shorter-lived
        // context is held.
        sContext = application.getApplicationContext();
    }

    public static Context getContext() {
        return sContext;
    }

    public static Context getApplicationContext() {
        return sContext;
    }
}
