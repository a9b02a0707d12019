/*
 * The intent carries NotificationWebView external params. The activity may first clear all
 * cookies, then loads the given URL in a WebView with JavaScript enabled, prefixing relative paths
 * with ACCOUNT_HOST. Every navigation passes through checkEnd, which stops an ending URL from
 * loading. At a login end, a job on the passport executor exchanges the pass token for a service
 * token and stores the account. The UI thread then answers the authenticator response and sets the
 * activity result. If no token comes back, the relogin path runs instead, which cancels.
 */
package com.xiaomi.passport.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.xiaomi.accountsdk.account.data.EncryptedPassword;
import com.xiaomi.d.support.Logger;
import com.xiaomi.passport.api.PassportApi;
import com.xiaomi.passport.api.model.LoginResult;
import com.xiaomi.passport.uicontroller.NotificationWebView;
import com.xiaomi.passport.utils.AccountHelper;
import com.xiaomi.passport.utils.AuthenticatorUtil;
import com.xiaomi.passport.utils.XiaomiPassportExecutor;

/**
 * Shows a page the passport server wants the user to see during a login. The page ends by going
 * to a URL that carries "userId" and "passToken" (the login goes on), or "relogin" (start over).
 */
public class NotificationActivity extends Activity {
    private static final String TAG = "NotificationActivity";

    protected WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NotificationWebView.ExternalParams params = NotificationWebView.getExternalParams(getIntent());
        if (params.needRemoveAllCookies) {
            // Removal is asynchronous; with a null callback nothing is told when it finishes.
            CookieManager.getInstance().removeAllCookies(null);
        }
        mWebView = new WebView(this);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true keeps the WebView from loading an ending URL; false lets any
                // other URL load normally.
                return checkEnd(request.getUrl());
            }
        });
        setContentView(mWebView);
        String url = params.url;
        // Example: "/pass/notice" becomes ACCOUNT_HOST + "/pass/notice". Anything starting with
        // "http", https URLs included, is loaded as given.
        if (url != null && !url.startsWith("http")) {
            url = PassportApi.ACCOUNT_HOST + url;
        }
        mWebView.loadUrl(url);
    }

    private boolean checkEnd(Uri uri) {
        String userId = uri.getQueryParameter("userId");
        String passToken = uri.getQueryParameter("passToken");
        // A login end needs both values non-empty, while "relogin" only needs to be present, so
        // "?relogin=" with an empty value also ends. When both kinds appear, userId and passToken
        // win.
        if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(passToken)) {
            onLoginEnd(userId, passToken);
            return true;
        }
        if (uri.getQueryParameter("relogin") != null) {
            onNeedRelogin();
            return true;
        }
        return false;
    }

    /**
     * Turns the pass token into the service token, keeps the account, and returns the user id and
     * auth token.
     */
    protected void onLoginEnd(final String userId, final String passToken) {
        final String serviceId = getIntent().getStringExtra("service_id");
        XiaomiPassportExecutor.getSingleton().execute(new Runnable() {
            @Override
            public void run() {
                // Stays null only if the token fetch throws. If storing the account throws
                // afterwards, the token is already set and the login still completes.
                LoginResult token = null;
                try {
                    token = AccountHelper.getServiceTokenByPassToken(userId, passToken, serviceId);
                    AccountHelper.addOrUpdateAccountManager(NotificationActivity.this, token);
                } catch (Exception e) {
                    Logger.error(TAG, "login after notification failed", e);
                }
                final LoginResult result = token;
                // The response, the activity result and finish run on the UI thread; the
                // background job only fetches and stores.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (result == null) {
                            onNeedRelogin();
                            return;
                        }
                        String authToken = EncryptedPassword.create(result.getServiceToken(),
                                result.getSecurity()).build();
                        Parcelable response = getIntent().getParcelableExtra("accountAuthenticatorResponse");
                        // The AccountManager caller gets the response bundle. A
                        // startActivityForResult caller gets the same user id and token as
                        // "extra_user_id" and "extra_authtoken".
                        AuthenticatorUtil.handleAccountAuthenticatorResponse(response, AccountHelper
                                .getAccountAuthenticatorResponseResult(RESULT_OK, result.getUserId(), authToken));
                        setResult(RESULT_OK, new Intent().putExtra("extra_user_id", result.getUserId())
                                .putExtra("extra_authtoken", authToken));
                        finish();
                    }
                });
            }
        });
    }

    protected void onNeedRelogin() {
        // On this path only the activity result is set; the authenticator response extra is not
        // answered.
        setResult(RESULT_CANCELED);
        finish();
    }
}
