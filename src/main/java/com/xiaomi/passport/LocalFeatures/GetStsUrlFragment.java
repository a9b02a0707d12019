/*
 * Runs the password and second-step logins that fetch an STS URL, and reports the outcome to the
 * LocalFeaturesManagerResponse passed in the fragment arguments. onViewCreated reads that
 * response, a prefilled password and an optional notification URL. Login requests then run as
 * LoginBaseTask subclasses on the shared executor and all end in processLoginResult. Success or a
 * terminal error reports to the caller and finishes the host activity, while captcha, second-step
 * and notification outcomes keep the user in the flow. A notification step opens
 * GetStsUrlNotificationActivity under request code 2, and its STS URL comes back through
 * onActivityResult.
 */
package com.xiaomi.passport.LocalFeatures;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.xiaomi.passport.exception.CaptchaRequiredException;
import com.xiaomi.passport.exception.ErrorResultException;
import com.xiaomi.passport.exception.PasswordRequiredException;
import com.xiaomi.passport.exception.ResponseException;
import com.xiaomi.passport.exception.VerificationRequiredException;
import com.xiaomi.passport.http.AccessDeniedException;
import com.xiaomi.passport.http.ExpiredTokenException;
import com.xiaomi.passport.http.ServerException;
import com.xiaomi.passport.exception.UserNotFoundException;
import com.xiaomi.passport.R;
import com.xiaomi.passport.data.LoginResult;
import com.xiaomi.passport.ui.LoginBaseTask;
import com.xiaomi.passport.ui.QuickLoginFragment;
import com.xiaomi.passport.utils.AccountHelper;
import com.xiaomi.passport.utils.XiaomiPassportExecutor;

import java.io.IOException;

/**
 * get sts url fragment
 */
public class GetStsUrlFragment extends QuickLoginFragment {
    /**
     * Set from the arguments and cleared by handleResponseIfNeeded, so at most one onResult
     * reaches the caller; finishOnError reports only while it is still set.
     */
    private LocalFeaturesManagerResponse mLocalFeaturesManagerResponse;
    /**
     * Single login task shared by both login paths; a new one starts only when this is null or has
     * finished.
     */
    private LoginBaseTask mLoginTask;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle extras = getArguments();
        // Without arguments the method returns before the response is set or the views are filled,
        // so later errors finish the activity without notifying anyone.
        if (extras == null) {
            //api exception
            Log.w(getClass().getSimpleName(), "fragment arguments should not be null");
            return;
        }
        mLocalFeaturesManagerResponse = extras
                .getParcelable("local_feature_response");
        String password = extras.getString("password");
        String notificationUrl = extras.getString("notification_url");
        mForgetPwdView.setVisibility(View.GONE);
        mPasswordView.setText(password);
        // Puts the cursor after the prefilled text, e.g. at 6 for a six-character password, or at
        // 0 when the password is null or empty.
        mPasswordView.setSelection(TextUtils.isEmpty(password) ? 0
                : password.length());
        if (!TextUtils.isEmpty(mCaptchaUrl)) {
            mTitle = getString(R.string.passport_input_captcha_hint);
        }
        // A notification URL in the arguments opens the notification page straight away, before
        // any password login.
        if (!TextUtils.isEmpty(notificationUrl)) {
            startNotificationActivityForResult(notificationUrl);
        }
        switchStage();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 2:
                // Only success is forwarded here; a cancelled notification page leaves the
                // fragment open without reporting anything.
                if (resultCode == Activity.RESULT_OK) {
                    Bundle extras = new Bundle();
                    extras.putString("sts_url",
                            data.getStringExtra("sts_url"));
                    extras.putBoolean("booleanResult", true);
                    handleResponseIfNeeded(extras);
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void loginByPassword(String userId, String userName, String password,
                                   String captchaCode, String serviceId) {
        // A tap while a login task is pending or running is dropped rather than queued.
        if (mLoginTask == null || mLoginTask.getStatus() == AsyncTask.Status.FINISHED) {
            mLoginTask = new PasswordLoginTask(userId, userName, password,
                    captchaCode, serviceId);
            mLoginTask.executeOnExecutor(XiaomiPassportExecutor.getSingleton());
        }
    }

    @Override
    protected void loginByStep2(String userId, String ticket, boolean trustDevice,
                                String serviceId) {
        if (mLoginTask == null || mLoginTask.getStatus() == AsyncTask.Status.FINISHED) {
            mLoginTask = new StepTwoLoginTask(userId, ticket, trustDevice, serviceId);
            mLoginTask.executeOnExecutor(XiaomiPassportExecutor.getSingleton());
        }
    }

    private class PasswordLoginTask extends LoginBaseTask {
        private final String userName;
        private final String password;
        private final String captchaCode;

        private PasswordLoginTask(String userId, String userName,
                                  String password, String captchaCode, String serviceId) {
            super(getActivity(), userId, serviceId);
            this.userName = userName;
            this.password = password;
            this.captchaCode = captchaCode;
        }

        @Override
        protected com.xiaomi.passport.api.model.LoginResult getAccountInfo() throws IOException,
                CaptchaRequiredException, UserNotFoundException, ServerException, AccessDeniedException,
                ExpiredTokenException, PasswordRequiredException, VerificationRequiredException,
                ErrorResultException, ResponseException {
            // Sends the password and captcha code along with the user and service ids; whatever
            // comes back is handled by processLoginResult through processLoginBaseResult.
            return AccountHelper.getStsUrlByPassword(mUserId, userName, mServiceId,
                    password, captchaCode);
        }

        @Override
        protected void processLoginBaseResult(LoginResult loginResult) {
            processLoginResult(loginResult);
        }
    }

    private class StepTwoLoginTask extends LoginBaseTask {
        private final String ticket;
        private final boolean trustDevice;

        private StepTwoLoginTask(String userId, String ticket,
                                 boolean trustDevice, String serviceId) {
            super(getActivity(), userId, serviceId);
            this.ticket = ticket;
            this.trustDevice = trustDevice;
        }

        @Override
        protected com.xiaomi.passport.api.model.LoginResult getAccountInfo() throws IOException,
                CaptchaRequiredException, UserNotFoundException, ServerException, AccessDeniedException,
                ExpiredTokenException, PasswordRequiredException, VerificationRequiredException,
                ErrorResultException, ResponseException {
            // Uses the step-one token and meta data that processLoginResult stored on an earlier
            // verification-required result, so this path depends on that result having arrived
            // first.
            return AccountHelper.getStsUrlByStep2(mUserId, ticket,
                    mMetaLoginDataStep2, trustDevice, mStep1Token, mServiceId);
        }

        @Override
        protected void processLoginBaseResult(LoginResult loginResult) {
            processLoginResult(loginResult);
        }

    }

    /**
     * A present account info means success; otherwise the integer error chooses between ending
     * with an error and moving to another step.
     */
    private void processLoginResult(LoginResult loginResult) {
        if (loginResult == null) {
            // A null result is reported as code 5, the same code that error 4 (access denied) is
            // reported with below.
            finishOnError(5, "loginResult is null");
            return;
        }
        com.xiaomi.passport.api.model.LoginResult accountInfo = loginResult.getAccountInfo();
        if (accountInfo != null) {
            Bundle extras = new Bundle();
            extras.putString("sts_url", accountInfo.getStsUrl());
            extras.putBoolean("booleanResult", true);
            // The reply is delivered before the activity finishes, so the caller receives the URL
            // even though the screen goes away.
            handleResponseIfNeeded(extras);
            //get sts url ,finish activity;
            getActivity().finish();
        } else {
            switch (loginResult.getError()) {
                case 1:
                    finishOnError(1, getString(R.string.passport_bad_authentication));
                    break;
                case 2:
                    finishOnError(2, getString(R.string.passport_error_network));
                    break;
                case 3:
                    finishOnError(3, getString(R.string.passport_error_server));
                    break;
                case 4:
                    finishOnError(5, getString(R.string.passport_access_denied));
                    break;
                case 5:
                    // Captcha required: the activity stays open and shows the captcha for another
                    // attempt.
                    applyCaptchaUrl(loginResult.getCaptchaUrl());
                    break;
                case 6:
                    // Without a step-one token the error is shown as a wrong code on the
                    // verification field. With one, the token and meta data are kept for
                    // StepTwoLoginTask and the view switches to the code-entry stage.
                    if (loginResult.getStep1Token() == null) {
                        mVCodeView.setError(getString(R.string.passport_wrong_vcode));
                    } else {
                        mStep1Token = loginResult.getStep1Token();
                        mMetaLoginDataStep2 = loginResult.getMetaLoginDataStep2();
                        switchStage();
                    }
                    break;
                case 7:
                    finishOnError(7, getString(R.string.passport_error_user_name));
                    break;
                case 8:
                    // The notification page's result comes back through onActivityResult under
                    // request code 2.
                    startNotificationActivityForResult(loginResult.getNotificationUrl());
                    break;
                case 9:
                    finishOnError(9, getString(R.string.passport_error_device_id));
                    break;
                case 10:
                    finishOnError(10, getString(R.string.passport_error_ssl_hand_shake));
                    break;
                // Unlisted error codes do nothing, leaving the activity open and the caller
                // unnotified.
                default:
                    break;
            }
        }

    }

    /**
     * Request code 2 must stay equal to the case handled in onActivityResult.
     */
    protected void startNotificationActivityForResult(String notificationUrl) {
        Intent notificationIntent = GetStsUrlNotificationActivity
                .makeNotificationIntent(getActivity(), notificationUrl,
                        mServiceId);
        startActivityForResult(notificationIntent, 2);
    }

    /**
     * Finishes the host activity even when no response is set.
     */
    private void finishOnError(int errorCode, String errorMessage) {
        if (mLocalFeaturesManagerResponse != null) {
            mLocalFeaturesManagerResponse.onError(errorCode, errorMessage);
        }
        getActivity().finish();
    }

    @Override
    protected void handleResponseIfNeeded(Bundle result) {
        // A null result counts as a cancellation and reports code 4 through finishOnError, which
        // runs before the response is cleared below.
        if (result == null) {
            finishOnError(4,
                    "cancelled");
        } else if (mLocalFeaturesManagerResponse != null) {
            mLocalFeaturesManagerResponse.onResult(result);
        }
        // Clearing after every call makes later replies silent; for example, a second STS URL
        // coming back from the notification page reaches no one.
        mLocalFeaturesManagerResponse = null;

    }

}
