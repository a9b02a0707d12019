package com.norlalin.mimobile.noti.exit;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

import com.norlalin.mimobile.noti.account.AccountsChangedReceiver;
import com.norlalin.mimobile.noti.account.SimPassportInterface;
import com.xiaomi.passport.PassportExternal;

/**
 * App set-up run from MiRoamApp.initMiRoam: registers the account-change receiver, which nothing
 * else registers, and hands the account screens the phone's SIMs. Later calls for the same
 * Application do nothing.
 */
public class NotiInitializer {

    /**
     * Eager singleton, so every caller shares the one record of which Application was initialized.
     */
    private static final NotiInitializer INSTANCE = new NotiInitializer();
    private Application initialized;

    public static NotiInitializer getInstance() {
        return INSTANCE;
    }

    public synchronized void init(Application app) {
        // Identity check. The same Application returns at once, so the receiver is not registered
        // twice. A different Application registers again.
        if (initialized == app) {
            return;
        }
        initialized = app;
        IntentFilter filter = new IntentFilter("android.accounts.LOGIN_ACCOUNTS_POST_CHANGED");
        // The broadcast comes from the account app, so the receiver is exported (a flag from API 26).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            app.registerReceiver(new AccountsChangedReceiver(), filter, Context.RECEIVER_EXPORTED);
        } else {
            app.registerReceiver(new AccountsChangedReceiver(), filter);
        }
        // Each init for a new Application replaces the interface with one bound to that
        // Application.
        PassportExternal.setPassportInterface(new SimPassportInterface(app));
    }
}
