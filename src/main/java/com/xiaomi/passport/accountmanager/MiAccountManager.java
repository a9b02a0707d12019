/*
 * Wraps an account-store implementation and forwards each account, password, auth-token and
 * user-data call to it unchanged. Every get call builds a new wrapper around a new
 * AccountManagerInternalImpl for the given context, so callers share no instance state through
 * this class.
 */
package com.xiaomi.passport.accountmanager;

import android.accounts.Account;
import android.content.Context;

/**
 * The account store the passport code writes the com.xiaomi account to.
 */
public class MiAccountManager {
    private final IAccountManagerInternal mImpl;

    private MiAccountManager(Context context) {
        mImpl = new AccountManagerInternalImpl(context);
    }

    /**
     * Gives a fresh instance on every call rather than a cached one.
     */
    public static MiAccountManager get(Context context) {
        return new MiAccountManager(context);
    }

    public Account[] getAccountsByType(String type) {
        return mImpl.getAccountsByType(type);
    }

    public String getPassword(Account account) {
        return mImpl.getPassword(account);
    }

    public void setPassword(Account account, String password) {
        mImpl.setPassword(account, password);
    }

    public void clearPassword(Account account) {
        mImpl.clearPassword(account);
    }

    public void setAuthToken(Account account, String authTokenType, String authToken) {
        mImpl.setAuthToken(account, authTokenType, authToken);
    }

    public void setUserData(Account account, String key, String value) {
        mImpl.setUserData(account, key, value);
    }
}
