package com.xiaomi.mimobile.noti;

import android.app.Application;
import android.content.Context;

import com.norlalin.mimobile.noti.MiRoamApp;

/**
 * The app's Application (manifest): keeps the context for static callers, then runs MiRoamApp's
 * set-up.
 */
public class NotiApplication extends Application {

    private static Context context;

    public static Context getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before initMiRoam so code it runs can already call getContext(), which returns null
        // before this point.
        context = this;
        MiRoamApp.initMiRoam(this);
    }
}
