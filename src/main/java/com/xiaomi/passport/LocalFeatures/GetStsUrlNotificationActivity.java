/*
 * Shows the server's notification web page during STS-URL login. Once that page yields a pass
 * token, it exchanges the token for an STS URL and returns it to the caller as the activity
 * result. makeNotificationIntent builds the launch intent, onLoginEnd starts the pass-token task,
 * and processLoginResult sets RESULT_OK with "sts_url" or RESULT_CANCELED and then finishes.
 */
package com.xiaomi.passport.LocalFeatures;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.xiaomi.passport.exception.CaptchaRequiredException;
import com.xiaomi.passport.exception.ErrorResultException;
import com.xiaomi.passport.exception.PasswordRequiredException;
import com.xiaomi.passport.exception.ResponseException;
import com.xiaomi.passport.exception.VerificationRequiredException;
import com.xiaomi.passport.http.AccessDeniedException;
import com.xiaomi.passport.http.ExpiredTokenException;
import com.xiaomi.passport.http.ServerException;
import com.xiaomi.passport.exception.UserNotFoundException;
import com.xiaomi.sdk.support.IntentDecorator;
import com.xiaomi.passport.StatConstants;
import com.xiaomi.passport.data.LoginResult;
import com.xiaomi.passport.ui.LoginBaseTask;
import com.xiaomi.passport.ui.NotificationActivity;
import com.xiaomi.passport.uicontroller.NotificationWebView;
import com.xiaomi.passport.utils.AccountHelper;
import com.xiaomi.passport.utils.XiaomiPassportExecutor;

import java.io.IOException;

public class GetStsUrlNotificationActivity extends NotificationActivity {
    /**
     * At most one pass-token task runs at a time; onDestroy cancels it.
     */
    private LoginBaseTask mLoginTask;

    public static Intent makeNotificationIntent(Context context, String url,
                                                String serviceId) {
        Intent intent = new Intent(context,
                GetStsUrlNotificationActivity.class);
        // Wraps the URL in the web view parameters read by the NotificationActivity base, with the
        // second flag set to true.
        NotificationWebView.putExtraForNotificationWebView(intent, new
                NotificationWebView.ExternalParams(url, true));
        // Stored in the intent so that onLoginEnd can read the service id back when the page
        // finishes.
        intent.putExtra(StatConstants.KEY_SERVICE_ID,serviceId);
        IntentDecorator.getInstance().decorate(context,intent);
        return intent;
    }

    @Override
    protected void onLoginEnd(String userId, String passToken) {
        String serviceId = getIntent().getStringExtra(StatConstants.KEY_SERVICE_ID);
        loginByPassToken(userId, passToken, serviceId);
    }

    @Override
    protected void onNeedRelogin() {
        // The fragment acts only on RESULT_OK, so a relogin request ends this step without
        // reporting an STS URL.
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onDestroy() {
        if (mLoginTask != null) {
            // With true the running task may be interrupted, and AsyncTask skips onPostExecute for
            // a cancelled task.
            mLoginTask.cancel(true);
            mLoginTask = null;
        }
        super.onDestroy();
    }

    protected void loginByPassToken(String userId, String passToken,
                                    String serviceId) {
        if (mLoginTask == null
                || mLoginTask.getStatus() == AsyncTask.Status.FINISHED) {
            mLoginTask = new PassTokenLoginTask(userId, passToken,
                    serviceId);
            mLoginTask.executeOnExecutor(XiaomiPassportExecutor.getSingleton());
        }
    }

    public void processLoginResult(LoginResult loginResult) {
        // A null result sets no result and leaves the activity open.
        if (loginResult != null) {
            com.xiaomi.passport.api.model.LoginResult accountInfo = loginResult.getAccountInfo();
            if (accountInfo != null) {
                Intent intent = new Intent();
                // "sts_url" is the key that GetStsUrlFragment.onActivityResult reads under request
                // code 2.
                intent.putExtra("sts_url", accountInfo.getStsUrl());
                setResult(Activity.RESULT_OK,intent);
                finish();
            } else {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }

        }
    }

    private class PassTokenLoginTask extends LoginBaseTask {
        private final String passToken;

        public PassTokenLoginTask(String userId, String passToken,
                                  String serviceId) {
            super(GetStsUrlNotificationActivity.this, userId, serviceId);
            this.passToken = passToken;
        }

        @Override
        protected com.xiaomi.passport.api.model.LoginResult getAccountInfo() throws IOException,
                CaptchaRequiredException, UserNotFoundException, ServerException, AccessDeniedException,
                ExpiredTokenException, PasswordRequiredException, VerificationRequiredException,
                ErrorResultException, ResponseException {
            return AccountHelper.getStsUrlByPassToken(mUserId, passToken, mServiceId);
        }

        @Override
        protected void processLoginBaseResult(LoginResult loginResult) {
            processLoginResult(loginResult);
        }
    }


}
