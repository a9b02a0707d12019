/*
 * Builds the intents that open the login, quick-login and notification screens, packing a service
 * id, screen options and the AccountManager's response object as extras. It also answers that
 * response once a result exists, and stores a login's per-service token pair as user data on the
 * account. The response always travels under one extra key, so any screen handed it can pass it
 * back to handleAccountAuthenticatorResponse.
 */
package com.xiaomi.passport.utils;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import com.xiaomi.passport.account.AccountInfo;
import com.xiaomi.passport.accountmanager.MiAccountManager;
import com.xiaomi.passport.api.model.LoginResult;
import com.xiaomi.passport.ui.LoginActivity;
import com.xiaomi.passport.ui.NotificationActivity;
import com.xiaomi.passport.ui.QuickLoginActivity;
import com.xiaomi.passport.uicontroller.NotificationWebView;

/**
 * The intents and answers between the system's AccountManager and the account screens.
 */
public class AuthenticatorUtil {
    /**
     * Extra key the three intent builders share for the AccountManager response.
     */
    private static final String KEY_RESPONSE = "accountAuthenticatorResponse";

    /**
     * Answers a waiting AccountManager caller, if there is one: an error bundle as an error, any
     * other as the result.
     */
    public static void handleAccountAuthenticatorResponse(Parcelable response, Bundle result) {
        // This also covers null: with no response there is no caller to answer, so the result is
        // dropped.
        if (!(response instanceof AccountAuthenticatorResponse)) {
            return;
        }
        AccountAuthenticatorResponse resp = (AccountAuthenticatorResponse) response;
        // A bundle counts as an error only when KEY_ERROR_CODE is present, and a missing message
        // is passed on as null. A null result goes to onResult.
        if (result != null && result.containsKey(AccountManager.KEY_ERROR_CODE)) {
            resp.onError(result.getInt(AccountManager.KEY_ERROR_CODE),
                    result.getString(AccountManager.KEY_ERROR_MESSAGE));
        } else {
            resp.onResult(result);
        }
    }

    public static Intent getNotificationIntent(Context context, String url, String serviceId,
                                               boolean needRemoveAllCookies, AccountAuthenticatorResponse response) {
        // The same intent, with the skip-login extra set to false.
        return getNotificationIntent(context, url, serviceId, needRemoveAllCookies, response, false);
    }

    public static Intent getNotificationIntent(Context context, String url, String serviceId,
                                               boolean needRemoveAllCookies, AccountAuthenticatorResponse response,
                                               boolean onSetupGuide) {
        Intent intent = new Intent(context, NotificationActivity.class);
        NotificationWebView.putExtraForNotificationWebView(intent,
                new NotificationWebView.ExternalParams(url, needRemoveAllCookies));
        intent.putExtra("service_id", serviceId);
        intent.putExtra("extra_show_skip_login", onSetupGuide);
        // The response extra is left out when there is none, unlike in the other two builders.
        if (response != null) {
            intent.putExtra(KEY_RESPONSE, response);
        }
        return intent;
    }

    public static Intent newAddAccountIntent(Context context, String serviceId, Bundle options,
                                             AccountAuthenticatorResponse response) {
        Intent intent = new Intent(context, LoginActivity.class);
        // The options go in first, so the service id and response put below replace any extras
        // with the same keys.
        if (options != null) {
            intent.putExtras(options);
        }
        intent.putExtra("extra_service_id", serviceId);
        // Put even when response is null.
        intent.putExtra(KEY_RESPONSE, response);
        return intent;
    }

    /**
     * The password screen for the existing account: to confirm the password, or to log in again
     * when its pass token no longer works.
     */
    public static Intent newQuickLoginIntent(Context context, String serviceId, String captchaUrl, String privateKey,
                                             AccountInfo metaLoginData, boolean isConfirmPassword, String title,
                                             boolean needAutoSetAuthResult, AccountAuthenticatorResponse response) {
        Intent intent = new Intent(context, QuickLoginActivity.class);
        intent.putExtra("service_id", serviceId);
        intent.putExtra("captcha_url", captchaUrl);
        intent.putExtra("private_key", privateKey);
        intent.putExtra("meta_login_data", metaLoginData);
        intent.putExtra("is_confirm_password", isConfirmPassword);
        intent.putExtra("title", title);
        intent.putExtra("need_auto_set_auth_result", needAutoSetAuthResult);
        intent.putExtra(KEY_RESPONSE, response);
        return intent;
    }

    /**
     * Keeps the service's security pair as user data "sid_slh" and "sid_ph".
     */
    public static void saveSlhPhInAM(MiAccountManager am, Account account, LoginResult token) {
        // With no service id there is no key prefix, so nothing is stored. For service id "abc"
        // the pair lands under "abc_slh" and "abc_ph".
        String serviceId = token.getServiceId();
        if (TextUtils.isEmpty(serviceId)) {
            return;
        }
        am.setUserData(account, serviceId + "_slh", token.getSlh());
        am.setUserData(account, serviceId + "_ph", token.getPh());
    }
}
