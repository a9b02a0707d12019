/*
 * Looks up the com.xiaomi account in AccountManager. When several exist, the first one returned is
 * used; when there is none, the result is null.
 */
package com.xiaomi.passport.servicetoken;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

/**
 * AccountManager access for the single com.xiaomi account.
 */
public class AMUtil {
    static final String ACCOUNT_TYPE = "com.xiaomi";

    Account getXiaomiAccount(Context context) {
        Account[] accounts = AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE);
        return accounts.length > 0 ? accounts[0] : null;
    }
}
