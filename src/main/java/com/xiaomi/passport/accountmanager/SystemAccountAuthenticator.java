/*
 * Android account authenticator for the "com.xiaomi" account type. addAccount returns the existing
 * account or an add-account intent. confirmCredentials checks a password against the passport
 * service or returns a login intent. getAuthToken returns null at once and does its work on a
 * shared five-thread pool, answering through the response callback. That work exchanges the stored
 * pass token for a service token, caches the result in MiAccountManager and may refresh the pass
 * token through PassTokenUpdateUtil. Each failure becomes an AccountManager error code or an
 * intent, and a final availability check can replace the whole result.
 */
package com.xiaomi.passport.accountmanager;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.xiaomi.accountsdk.account.data.EncryptedPassword;
import com.xiaomi.passport.account.AccountInfo;
import com.xiaomi.passport.api.model.LoginResult;
import com.xiaomi.passport.exception.CaptchaRequiredException;
import com.xiaomi.passport.exception.ErrorResultException;
import com.xiaomi.passport.exception.PasswordRequiredException;
import com.xiaomi.passport.exception.ResponseException;
import com.xiaomi.passport.exception.UserNotFoundException;
import com.xiaomi.passport.exception.VerificationRequiredException;
import com.xiaomi.passport.stats.StatsTracker;
import com.xiaomi.passport.http.AccessDeniedException;
import com.xiaomi.passport.http.ExpiredTokenException;
import com.xiaomi.passport.http.ServerException;
import com.xiaomi.d.support.Logger;
import com.xiaomi.passport.PassportExternal;
import com.xiaomi.passport.interfaces.PassportInterface;
import com.xiaomi.passport.utils.AccountHelper;
import com.xiaomi.passport.utils.AuthenticatorUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SystemAccountAuthenticator extends AbstractAccountAuthenticator {
    private static final String TAG = "SystemAccountAuthentica";
    /**
     * The constant is true, so every log call it guards always runs.
     */
    private static final boolean DEBUG = true;

    private Context mContext;
    /**
     * Used both to read the stored pass token and to replace it after a successful token fetch.
     */
    private final PassTokenUpdateUtil mPassTokenUpdateUtil;

    /**
     * Options key that marks whether the single self-retry for web SSO token types has already
     * been used.
     */
    private static final String SELF_RETRY_SYSTEM = "selfRetry_system";

    /**
     * Static, so all instances share at most five concurrent token fetches. Further requests queue
     * until a thread is free.
     */
    private static final ExecutorService THREAD_POOL_EXECUTOR = Executors.newFixedThreadPool(5);

    public SystemAccountAuthenticator(Context context) {
        super(context);
        mContext = context;
        mPassTokenUpdateUtil = new PassTokenUpdateUtil(mContext);
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse accountAuthenticatorResponse, String accountType) {
        return null;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse accountAuthenticatorResponse,
                String accountType, String authTokenType,
                String[] requiredFeatures, Bundle options) throws NetworkErrorException {
        // The stats event is sent only when the caller's package name is present.
        String packageName = options.getString("androidPackageName");
        if (!TextUtils.isEmpty(packageName)) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("package_name", packageName);
            StatsTracker.getInstance().onEventWithParams("system_account_authenticator", "add_account", params);
        }
        // to ensure only one Xiaomi account can be created in the device
        Account[] accounts = MiAccountManager.get(mContext).getAccountsByType("com.xiaomi");
        Bundle result = new Bundle();
        // When an account exists, its name and type are returned instead of an intent, so no
        // second account is created. Only the first account in the array is reported.
        if (accounts.length > 0) {
            Logger.debug(TAG, "a xiaomi account already exists");
            Account account = accounts[0];
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        } else {
            // An empty token type falls back to "passportapi" for the add-account intent.
            if (TextUtils.isEmpty(authTokenType)) {
                Logger.error(TAG, "no service id contained, use passportapi");
                authTokenType = "passportapi";
            }
            Intent intentToAdd = AuthenticatorUtil.newAddAccountIntent(mContext, authTokenType,
                    options, accountAuthenticatorResponse);
            result.putParcelable(AccountManager.KEY_INTENT, intentToAdd);
        }
        return result;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse accountAuthenticatorResponse, Account account, Bundle bundle)
                throws NetworkErrorException {
        Bundle result = new Bundle();
        // A "password" key selects synchronous verification. Without it, or with a null bundle, a
        // quick-login intent in confirm-password mode is returned instead.
        if (bundle != null && bundle.containsKey("password")) {
            String accountName = account.name;
            String password = bundle.getString("password");
            String captchaCode = bundle.getString("captcha_code");
            String captchaIck = bundle.getString("captcha_ick");
            LoginResult serviceToken = null;
            String captchaUrl = null;
            // Most exceptions are only printed and leave serviceToken null, which reports failure.
            // IOException is rethrown as NetworkErrorException after the network policy check.
            // VerificationRequiredException counts as success, using a result that holds only the
            // account name.
            try {
                serviceToken = AccountHelper.getServiceTokenByPassword(accountName, password, captchaCode, captchaIck,
                        null);
            } catch (IOException e) {
                checkNetworkPolicy();
                throw new NetworkErrorException(
                        "IO exception when sending request to passport server", e);
            } catch (ResponseException e) {
                e.printStackTrace();
            } catch (ServerException e) {
                e.printStackTrace();
            } catch (PasswordRequiredException e) {
                // For PasswordRequiredException the exception's reason is what gets reported under
                // "captcha_url".
                captchaUrl = e.getReason();
                e.printStackTrace();
            } catch (AccessDeniedException e) {
                e.printStackTrace();
            } catch (ExpiredTokenException e) {
                e.printStackTrace();
            } catch (VerificationRequiredException e) {
                serviceToken = new LoginResult.Builder().setAccountName(accountName).build();
            } catch (CaptchaRequiredException e) {
                captchaUrl = e.getCaptchaUrl();
                e.printStackTrace();
            } catch (UserNotFoundException e) {
                e.printStackTrace();
            }

            result.putString(AccountManager.KEY_ACCOUNT_NAME, accountName);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE,
                    "com.xiaomi");
            // True exactly when some LoginResult was obtained, including the name-only result from
            // the verification branch.
            result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, !(serviceToken == null));
            result.putString("captcha_url", captchaUrl);
        } else {
            // With a non-null bundle the service id is whatever "service_id" holds, which may be
            // null.
            String serviceId = (bundle == null? "passportapi" :
                bundle.getString("service_id"));
            fillQuickLoginIntent(result, accountAuthenticatorResponse, serviceId, null, null, null,
                    true, bundle == null ? null : bundle.getString("title"), false);
        }

        return result;
    }

    private String getRealPasstoken(Account account) {
        MiAccountManager am = MiAccountManager.get(mContext);
        return mPassTokenUpdateUtil.getStoredPassToken(am, account);
    }

    /**
     * Returning null tells AccountManager the result will arrive later through the response
     * object.
     */
    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse accountAuthenticatorResponse, Account account,
                 String authTokenType, Bundle options) {
        getAuthTokenAsync(accountAuthenticatorResponse, account, authTokenType, options);
        return null;
    }

    private void getAuthTokenAsync(final AccountAuthenticatorResponse response,
            final Account account, final String authTokenType, final Bundle options) {
        THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // onResult is called on a pool thread, after both the fetch and the availability
                // recheck have finished.
                response.onResult(getAuthTokenSync(response, account, authTokenType, options));
            }
        });
    }

    /**
     * Runs on the calling thread. The recheck runs after the fetch, so an unavailable account
     * discards even a successful token.
     */
    Bundle getAuthTokenSync(AccountAuthenticatorResponse accountAuthenticatorResponse, Account account,
            String authTokenType, Bundle options) {
        Bundle result = getAuthTokenBundle(accountAuthenticatorResponse, account, authTokenType, options);
        result = recheckAuthTokenResult(result);
        return result;
    }

    private Bundle getAuthTokenBundle(AccountAuthenticatorResponse accountAuthenticatorResponse, Account account,
            String authTokenType, Bundle options) {
        String packageName = options.getString("androidPackageName");
        // Any "weblogin:" type is reduced to the label "websso" for the debug log and the stats
        // event, so the URL itself is not recorded there.
        String authTokenTypeCopy = authTokenType.startsWith("weblogin:") ? "websso"
                : authTokenType;
        if (DEBUG) {
            Logger.debug(TAG, String.format("getting AuthToken, type: %s, package name: %s", authTokenTypeCopy, packageName));
        }
        if (packageName != null) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("package_name", packageName);
            params.put("service_id", authTokenTypeCopy);
            StatsTracker.getInstance().onEventWithParams("system_account_authenticator", "get_auth_token", params);
        }
        Bundle result = new Bundle();
        Account xiaomiAcount = AccountHelper.getXiaomiAccount(mContext);
        // Only the device's Xiaomi account, matched by name, is served. Any other account gets a
        // plain false result.
        if (xiaomiAcount != null && xiaomiAcount.name.equals(account.name)) {
            String serviceId = authTokenType;
            String serviceUrl = null;
            if (TextUtils.isEmpty(serviceId)) {
                Logger.error(TAG, "getting auth token, but no service url contained, use micloud");
                serviceId = "passportapi";
            } else if (authTokenType.startsWith("weblogin:")) {
                serviceUrl = authTokenType.substring("weblogin:".length());
                serviceId = "passportapi";
                if (!AccountHelper.isTrustedWebSsoUrl(serviceUrl)) {
                    result.putInt(AccountManager.KEY_ERROR_CODE,
                            AccountManager.ERROR_CODE_BAD_ARGUMENTS);
                    result.putString(AccountManager.KEY_ERROR_MESSAGE, "untrusted web sso url");
                    return result;
                }
            }

            String localPassToken = getRealPasstoken(account);
            // With no stored pass token, the caller gets a quick-login intent instead of a token.
            // The retry flag lets a web SSO request retry itself once.
            if (TextUtils.isEmpty(localPassToken)) {
                fillQuickLoginIntent(result, accountAuthenticatorResponse, serviceId, null, null, null, false, null,
                        needRetryOnAccountAuthenticatorResponse(authTokenType, options));
                Logger.debug(TAG, "passToken is null");
            } else {
                try {
                    // Web SSO branch: the token is returned with the URL as its account type, and
                    // nothing is written to the account manager.
                    if (serviceUrl != null) {
                        LoginResult serviceToken = AccountHelper.getServiceTokenByPassToken(
                                account.name, localPassToken, null, serviceUrl);
                        result.putString(AccountManager.KEY_ACCOUNT_NAME, serviceToken.getUserId());
                        result.putString(AccountManager.KEY_ACCOUNT_TYPE, serviceUrl);
                        result.putString(AccountManager.KEY_AUTHTOKEN, serviceToken.getServiceToken());
                        if (DEBUG) {
                            Logger.debug(TAG, "web sso getAuthToken succeed");
                        }
                    } else {
                        LoginResult serviceToken = AccountHelper.getServiceTokenByPassToken(
                                account.name, localPassToken, serviceId);
                        // The auth token packs the service token and its security value into an
                        // EncryptedPassword string.
                        String authToken = EncryptedPassword.create(
                                serviceToken.getServiceToken(), serviceToken.getSecurity()).build();
                        String encryptedUserId = serviceToken.getEncryptedUserId();
                        MiAccountManager am = MiAccountManager.get(mContext);
                        // The new token is cached under the resolved service id before the extra
                        // user data and the possible pass-token refresh.
                        am.setAuthToken(account, serviceId, authToken);
                        AuthenticatorUtil.saveSlhPhInAM(am, account, serviceToken);
                        mPassTokenUpdateUtil.updatePassToken(am, account, serviceToken);
                        if (!TextUtils.isEmpty(encryptedUserId)) {
                            am.setUserData(account, "encrypted_user_id", encryptedUserId);
                        }
                        result.putString(AccountManager.KEY_ACCOUNT_NAME, serviceToken.getUserId());
                        result.putString(AccountManager.KEY_ACCOUNT_TYPE, "com.xiaomi");
                        result.putString(AccountManager.KEY_AUTHTOKEN, authToken);
                        result.putString("encrypted_user_id", encryptedUserId);
                    }
                } catch (IOException e) {
                    checkNetworkPolicy();
                    Logger.error(TAG, "io exception when getting service token", e);
                    result.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_NETWORK_ERROR);
                    result.putString(AccountManager.KEY_ERROR_MESSAGE, "io exception");
                } catch(ResponseException e) {
                    Logger.error(TAG, "get device id failed when getting service token", e);
                    result.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_NETWORK_ERROR);
                    result.putString(AccountManager.KEY_ERROR_MESSAGE, "illegal device exception");
                } catch (ServerException e) {
                    Logger.error(TAG, "invalid response received when getting service token", e);
                    result.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_INVALID_RESPONSE);
                    result.putString(AccountManager.KEY_ERROR_MESSAGE, "invalid response from server");
                } catch (PasswordRequiredException e) {
                    Logger.error(TAG, "invalid credential, passToken is invalid", e);
                    // The rejected pass token is cleared, and the user gets a login intent
                    // carrying the exception's reason.
                    MiAccountManager.get(mContext).clearPassword(account);
                    fillQuickLoginIntent(result, accountAuthenticatorResponse, serviceId, e.getReason(), null, null, false, null,
                            needRetryOnAccountAuthenticatorResponse(authTokenType, options));
                } catch (AccessDeniedException e) {
                    Logger.error(TAG, "access denied", e);
                    result.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_INVALID_RESPONSE);
                    result.putString(AccountManager.KEY_ERROR_MESSAGE, "access denied");
                } catch (ExpiredTokenException e) {
                    Logger.error(TAG, "auth failure", e);
                    result.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_INVALID_RESPONSE);
                    result.putString(AccountManager.KEY_ERROR_MESSAGE, "auth failure");
                } catch (UserNotFoundException e) {
                    Logger.warn(TAG, "no such a user", e);
                    result.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_BAD_AUTHENTICATION);
                    result.putString(AccountManager.KEY_ERROR_MESSAGE, "no such a user");
                } catch (ErrorResultException e) {
                    Logger.error(TAG, "need notification ", e);
                    result.putParcelable(AccountManager.KEY_INTENT,
                            AuthenticatorUtil.getNotificationIntent(mContext, e.getErrorCode(),
                                    serviceId, true, accountAuthenticatorResponse));
                }
            }
        } else {
            // Returned when the requested account is not the device's Xiaomi account or no such
            // account exists.
            result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        }
        return result;
    }

    /**
     * Protected, so subclasses can change the check. When the account is unavailable the whole
     * result, token or error, is replaced with a bare false.
     */
    protected Bundle recheckAuthTokenResult(Bundle result) {
        if (!checkAccountAvailable()) {
            result = new Bundle();
            result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        }
        return result;
    }

    boolean checkAccountAvailable() {
        return AccountHelper.checkAccountAvailable(mContext);
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse accountAuthenticatorResponse, Account account, String authTokenType, Bundle options)
                throws NetworkErrorException {
        throw new UnsupportedOperationException("updateCredentials not supported");
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse accountAuthenticatorResponse, Account account, String[] features) throws NetworkErrorException {
        return null;
    }

    @Override
    public Bundle getAccountRemovalAllowed(
            AccountAuthenticatorResponse accountAuthenticatorResponse, Account account)
            throws NetworkErrorException {
        Bundle result = new Bundle();
        // A registered PassportInterface decides whether removal is allowed. Otherwise the
        // framework default applies.
        if (PassportExternal.getPassportInterface() != null) {
            result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT,
                    PassportExternal.getPassportInterface().onGetRemoveAccountAllowed(account));
        } else {
            result = super.getAccountRemovalAllowed(accountAuthenticatorResponse, account);
        }

        return result;
    }

    private void fillQuickLoginIntent(Bundle result,
            AccountAuthenticatorResponse accountAuthenticatorResponse,
            String serviceId, String captchaUrl, String privateKey,
            AccountInfo metaLoginData, boolean isConfirmPassword, String title,
            boolean needAutoSetAuthResult) {
        // The intent is always placed under KEY_INTENT. Any values already in the bundle stay in
        // place.
        Intent intentToAdd = AuthenticatorUtil.newQuickLoginIntent(mContext, serviceId, captchaUrl,
                privateKey, metaLoginData, isConfirmPassword, title, needAutoSetAuthResult,
                accountAuthenticatorResponse);
        result.putParcelable(AccountManager.KEY_INTENT, intentToAdd);
    }

    // allows a single self-retry for web sso token types; the flag is consumed on first use
    private boolean needRetryOnAccountAuthenticatorResponse(String authTokenType, Bundle option) {
        boolean needRetry = false;
        if (AccountHelper.isWebSsoAuthTokenType(authTokenType)) {
            // A missing key defaults to true. Writing false back into the caller's options means a
            // second call with the same bundle returns false.
            if (option.getBoolean(SELF_RETRY_SYSTEM, true)) {
                needRetry = true;
                option.putBoolean(SELF_RETRY_SYSTEM, false);
            }
        }
        return needRetry;
    }

    private void checkNetworkPolicy() {
        // Does nothing when no interface is registered. Both IOException paths call it before
        // reporting the network error.
        PassportInterface passportInterface = PassportExternal.getPassportInterface();
        if (passportInterface != null) {
            passportInterface.checkNetworkPolicy();
        }
    }
}
