/*
 * Wraps the platform AccountManager so most account, password, user-data and auth-token calls go
 * straight through to it unchanged. Service-token requests go instead to an IServiceTokenUtil,
 * picked once in the constructor by comparing the running package name with a fixed package name.
 * The two getAuthToken overloads divert one narrow request shape to that service-token path and
 * adapt the resulting ServiceTokenFuture back into an AccountManagerFuture through
 * AMFutureConverter. The only state shared across calls is the three fields set in the
 * constructor.
 */
package com.xiaomi.passport.accountmanager;

import android.accounts.Account;
import android.accounts.AccountManager;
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
import android.text.TextUtils;

import com.xiaomi.passport.servicetoken.IServiceTokenUtil;
import com.xiaomi.passport.servicetoken.ServiceTokenFuture;
import com.xiaomi.passport.servicetoken.ServiceTokenResult;
import com.xiaomi.passport.servicetoken.ServiceTokenUtilFacade;

import java.io.IOException;

/* package */ class AccountManagerInternalImpl implements IAccountManagerInternal {

    /**
     * Application context, kept so the diverted getAuthToken path has a context even though those
     * methods receive only an Activity or no context at all.
     */
    private final Context appContext;
    /**
     * Platform instance that every pass-through method forwards to.
     */
    private AccountManager accountManager;
    /**
     * Chosen once at construction and used by getServiceToken and invalidateServiceToken, so the
     * package check is never repeated per call.
     */
    private final IServiceTokenUtil serviceTokenUtil;

    /**
     * The passed context is used for AccountManager.get and for the package check, but only its
     * application context is stored.
     */
    public AccountManagerInternalImpl(Context context) {
        accountManager = AccountManager.get(context);

        appContext = context.getApplicationContext();

        ServiceTokenUtilFacade stuFacade = ServiceTokenUtilFacade.getInstance();

        // A matching package gets the helper built from buildAMUtil() via buildAMServiceTokenUtil.
        // Any other package, including one whose name is null, gets the buildMiuiServiceTokenUtil
        // helper.
        serviceTokenUtil = isXiaomiAccountApp(context) ? stuFacade.buildAMServiceTokenUtil(stuFacade.buildAMUtil())
                : stuFacade.buildMiuiServiceTokenUtil();
    }

    @Override
    public AuthenticatorDescription[] getAuthenticatorTypes() {
        return accountManager.getAuthenticatorTypes();
    }

    @Override
    public String getPassword(Account account) {
        return accountManager.getPassword(account);
    }

    @Override
    public String getUserData(Account account, String key) {
        return accountManager.getUserData(account, key);
    }

    @Override
    public Account[] getAccounts() {
        return accountManager.getAccounts();
    }

    @Override
    public Account[] getAccountsByType(String type) {
        return accountManager.getAccountsByType(type);
    }

    @Override
    public AccountManagerFuture<Boolean> hasFeatures(Account account, String[] features,
            AccountManagerCallback<Boolean> callback, Handler handler) {
        return accountManager.hasFeatures(account, features, callback, handler);
    }

    @Override
    public AccountManagerFuture<Account[]> getAccountsByTypeAndFeatures(String type, String[] features,
            AccountManagerCallback<Account[]> callback, Handler handler) {
        return accountManager.getAccountsByTypeAndFeatures(type, features, callback, handler);
    }

    @Override
    public boolean addAccountExplicitly(Account account, String password, Bundle extras) {
        return accountManager.addAccountExplicitly(account, password, extras);
    }

    @Override
    public AccountManagerFuture<Boolean> removeAccount(Account account,
            AccountManagerCallback<Boolean> callback, Handler handler) {
        return accountManager.removeAccount(account, callback, handler);
    }

    @Override
    public void invalidateAuthToken(String accountType, String authToken) {
        accountManager.invalidateAuthToken(accountType, authToken);
    }

    @Override
    public String peekAuthToken(Account account, String authTokenType) {
        return accountManager.peekAuthToken(account, authTokenType);
    }

    @Override
    public void setPassword(Account account, String password) {
        accountManager.setPassword(account, password);
    }

    @Override
    public void clearPassword(Account account) {
        accountManager.clearPassword(account);
    }

    @Override
    public void setUserData(Account account, String key, String value) {
        accountManager.setUserData(account, key, value);
    }

    @Override
    public void setAuthToken(Account account, String authTokenType, String authToken) {
        accountManager.setAuthToken(account, authTokenType, authToken);
    }

    /**
     * Forwarded as is and never diverted to the service-token path. The platform call blocks until
     * a result arrives, so it must not run on the main thread.
     */
    @Override
    public String blockingGetAuthToken(Account account, String authTokenType,
            boolean notifyAuthFailure) throws OperationCanceledException, IOException,
                    AuthenticatorException {
        return accountManager.blockingGetAuthToken(account, authTokenType, notifyAuthFailure);
    }

    @Override
    public AccountManagerFuture<Bundle> getAuthToken(Account account, String authTokenType,
            Bundle options, Activity activity, AccountManagerCallback<Bundle> callback,
            Handler handler) {
        // Diverted only when the options pass the V2 check and no Activity is given. The account
        // argument is then ignored and authTokenType is used as the service-token id. For example,
        // options holding only getAuthTokenImplVer2=true, with null activity, callback and
        // handler, take this branch. Adding one more key to the options, or passing an Activity,
        // sends the same request to the platform instead.
        if (isAuthTokenImplV2Request(options, callback, handler) && activity == null) {
            return AMFutureConverter
                    .fromServiceTokenFuture(getServiceToken(appContext, authTokenType));
        }
        return accountManager.getAuthToken(account, authTokenType, options, activity, callback,
                handler);
    }

    @Override
    public AccountManagerFuture<Bundle> getAuthToken(Account account, String authTokenType,
            Bundle options, boolean notifyAuthFailure, AccountManagerCallback<Bundle> callback,
            Handler handler) {
        // Same diversion as the Activity overload, but the extra requirement here is
        // notifyAuthFailure being false. With true, the request goes to the platform even when the
        // options pass the V2 check.
        if (isAuthTokenImplV2Request(options, callback, handler) && !notifyAuthFailure) {
            return AMFutureConverter
                    .fromServiceTokenFuture(getServiceToken(appContext, authTokenType));
        }
        return accountManager.getAuthToken(account, authTokenType, options, notifyAuthFailure,
                callback, handler);
    }

    @Override
    public AccountManagerFuture<Bundle> addAccount(String accountType, String authTokenType,
            String[] requiredFeatures, Bundle options, Activity activity,
            AccountManagerCallback<Bundle> callback, Handler handler) {
        return accountManager.addAccount(accountType, authTokenType, requiredFeatures, options,
                activity, callback, handler);
    }

    @Override
    public AccountManagerFuture<Bundle> confirmCredentials(Account account, Bundle options,
            Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
        return accountManager.confirmCredentials(account, options, activity, callback, handler);
    }

    @Override
    public AccountManagerFuture<Bundle> updateCredentials(Account account, String authTokenType,
            Bundle options, Activity activity, AccountManagerCallback<Bundle> callback,
            Handler handler) {
        return accountManager.updateCredentials(account, authTokenType, options, activity,
                callback, handler);
    }

    @Override
    public AccountManagerFuture<Bundle> editProperties(String accountType, Activity activity,
            AccountManagerCallback<Bundle> callback, Handler handler) {
        return accountManager.editProperties(accountType, activity, callback, handler);
    }

    @Override
    public AccountManagerFuture<Bundle> getAuthTokenByFeatures(String accountType,
            String authTokenType, String[] features, Activity activity,
            Bundle addAccountOptions, Bundle getAuthTokenOptions,
            AccountManagerCallback<Bundle> callback, Handler handler) {
        return accountManager.getAuthTokenByFeatures(accountType, authTokenType, features,
                activity, addAccountOptions, getAuthTokenOptions, callback, handler);
    }

    @Override
    public void addOnAccountsUpdatedListener(OnAccountsUpdateListener listener, Handler handler,
            boolean updateImmediately) {
        accountManager.addOnAccountsUpdatedListener(listener, handler, updateImmediately);
    }

    @Override
    public void removeOnAccountsUpdatedListener(OnAccountsUpdateListener listener) {
        accountManager.removeOnAccountsUpdatedListener(listener);
    }

    /**
     * Uses the caller's context, whereas the diverted getAuthToken calls pass the stored
     * application context.
     */
    @Override
    public ServiceTokenFuture getServiceToken(Context context, String serviceTokenId) {
        return serviceTokenUtil.getServiceToken(context, serviceTokenId);
    }

    @Override
    public ServiceTokenFuture invalidateServiceToken(Context context, ServiceTokenResult token) {
        return serviceTokenUtil.invalidateServiceToken(context, token);
    }

    /**
     * TextUtils.equals returns false rather than throwing when the package name is null.
     */
    private boolean isXiaomiAccountApp(Context context) {
        return TextUtils.equals(context.getPackageName(), "com.xiaomi.account");
    }

    /**
     * Every condition must hold: no callback, no handler, non-null options, and the
     * getAuthTokenImplVer2 flag set to true as the only key. A missing flag reads as false. A
     * bundle holding the flag plus any other key has size 2 and fails the check, so requests
     * carrying extra options always reach the platform.
     */
    private boolean isAuthTokenImplV2Request(Bundle options, AccountManagerCallback<Bundle> callback, Handler handler) {
        return callback == null && handler == null && options != null
                && options.getBoolean("getAuthTokenImplVer2", false)
                && options.keySet().size() == 1;
    }

}
