/*
 * Lists the account operations the passport code relies on, with the names and signatures of
 * android.accounts.AccountManager, plus two service-token calls of its own. Callers written
 * against it need not touch AccountManager directly. The methods returning AccountManagerFuture
 * take an optional callback and Handler, as their platform counterparts do.
 */
package com.xiaomi.passport.accountmanager;

import android.accounts.Account;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorDescription;
import android.accounts.AuthenticatorException;
import android.accounts.OnAccountsUpdateListener;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.xiaomi.passport.servicetoken.ServiceTokenFuture;
import com.xiaomi.passport.servicetoken.ServiceTokenResult;

import java.io.IOException;

/**
 * The account calls the passport code makes, over the platform AccountManager.
 */
interface IAccountManagerInternal {
    /**
     * One description per installed account type.
     */
    AuthenticatorDescription[] getAuthenticatorTypes();

    String getPassword(Account account);

    String getUserData(Account account, String key);

    Account[] getAccounts();

    Account[] getAccountsByType(String type);

    AccountManagerFuture<Boolean> hasFeatures(Account account, String[] features, AccountManagerCallback<Boolean> callback, Handler handler);

    AccountManagerFuture<Account[]> getAccountsByTypeAndFeatures(String type, String[] features, AccountManagerCallback<Account[]> callback, Handler handler);

    boolean addAccountExplicitly(Account account, String password, Bundle extras);

    AccountManagerFuture<Boolean> removeAccount(Account account, AccountManagerCallback<Boolean> callback, Handler handler);

    /**
     * Takes the token string and its account type, not an Account.
     */
    void invalidateAuthToken(String accountType, String authToken);

    String peekAuthToken(Account account, String authTokenType);

    void setPassword(Account account, String password);

    void clearPassword(Account account);

    void setUserData(Account account, String key, String value);

    void setAuthToken(Account account, String authTokenType, String authToken);

    /**
     * Declares the same three exceptions as AccountManagerFuture.getResult, being its blocking
     * counterpart.
     */
    String blockingGetAuthToken(Account account, String authTokenType, boolean notifyAuthFailure) throws OperationCanceledException, IOException, AuthenticatorException;

    /**
     * Of these two forms, the Activity one can start a needed screen itself, while the
     * notifyAuthFailure one can post a notification instead.
     */
    AccountManagerFuture<Bundle> getAuthToken(Account account, String authTokenType, Bundle options, Activity activity, AccountManagerCallback<Bundle> callback, Handler handler);

    AccountManagerFuture<Bundle> getAuthToken(Account account, String authTokenType, Bundle options, boolean notifyAuthFailure, AccountManagerCallback<Bundle> callback, Handler handler);

    AccountManagerFuture<Bundle> addAccount(String accountType, String authTokenType, String[] requiredFeatures, Bundle options, Activity activity, AccountManagerCallback<Bundle> callback, Handler handler);

    AccountManagerFuture<Bundle> confirmCredentials(Account account, Bundle options, Activity activity, AccountManagerCallback<Bundle> callback, Handler handler);

    AccountManagerFuture<Bundle> updateCredentials(Account account, String authTokenType, Bundle options, Activity activity, AccountManagerCallback<Bundle> callback, Handler handler);

    AccountManagerFuture<Bundle> editProperties(String accountType, Activity activity, AccountManagerCallback<Bundle> callback, Handler handler);

    /**
     * Takes two option bundles because the add-account step and the token step each take their
     * own.
     */
    AccountManagerFuture<Bundle> getAuthTokenByFeatures(String accountType, String authTokenType, String[] features, Activity activity, Bundle addAccountOptions, Bundle getAuthTokenOptions, AccountManagerCallback<Bundle> callback, Handler handler);

    /**
     * Listener calls arrive on the handler; updateImmediately asks for one call at once with the
     * current accounts.
     */
    void addOnAccountsUpdatedListener(OnAccountsUpdateListener listener, Handler handler, boolean updateImmediately);

    void removeOnAccountsUpdatedListener(OnAccountsUpdateListener listener);

    /**
     * Returns the package's own future type, which AMFutureConverter can show as an
     * AccountManagerFuture whose token is serviceToken,security.
     */
    ServiceTokenFuture getServiceToken(Context context, String serviceTokenId);

    /**
     * Takes the whole earlier result rather than a token string, unlike invalidateAuthToken.
     */
    ServiceTokenFuture invalidateServiceToken(Context context, ServiceTokenResult token);
}
