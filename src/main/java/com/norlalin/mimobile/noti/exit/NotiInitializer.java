package com.norlalin.mimobile.noti.exit;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

import com.norlalin.mimobile.noti.account.AccountsChangedReceiver;

/**
 * One-time app set-up run from MiRoamApp.initMiRoam: registers the account-change receiver, which
 * nothing else registers. Later calls do nothing.
 */
public class NotiInitializer {

    private static final NotiInitializer INSTANCE = new NotiInitializer();
    private boolean initialized;

    public static NotiInitializer getInstance() {
        return INSTANCE;
    }

    public synchronized void init(Application app) {
        if (initialized) {
            return;
        }
        initialized = true;
        IntentFilter filter = new IntentFilter("android.accounts.LOGIN_ACCOUNTS_POST_CHANGED");
        // The broadcast comes from the account app, so the receiver is exported (a flag from API 26).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            app.registerReceiver(new AccountsChangedReceiver(), filter, Context.RECEIVER_EXPORTED);
        } else {
            app.registerReceiver(new AccountsChangedReceiver(), filter);
        }
    }
}
