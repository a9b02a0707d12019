package com.xiaomi.passport.accountmanager;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the system the authenticator of the com.xiaomi account type.
 */
public class SystemAccountAuthenticatorService extends Service {
    private SystemAccountAuthenticator mAuthenticator;

    @Override
    public IBinder onBind(Intent intent) {
        // Built on the first bind and reused by later binds. onBind runs on the main thread, so
        // two binds cannot race here.
        if (mAuthenticator == null) {
            mAuthenticator = new SystemAccountAuthenticator(this);
        }
        return mAuthenticator.getIBinder();
    }
}
