package com.norlalin.mimobile.noti.exit;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;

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
        app.registerReceiver(new AccountsChangedReceiver(),
                new IntentFilter("android.accounts.LOGIN_ACCOUNTS_POST_CHANGED"), Context.RECEIVER_EXPORTED);
    }
}
