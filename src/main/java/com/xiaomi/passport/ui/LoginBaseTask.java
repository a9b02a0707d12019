/*
 * Abstract AsyncTask that runs a subclass's getAccountInfo off the main thread behind a progress
 * dialog, turns the outcome or each caught exception type into a LoginResult status code, and
 * hands that result to processLoginBaseResult on the main thread. Dismissing the dialog cancels
 * the task, and an absent or finishing activity cancels it before it starts. Each failure caught
 * from an exception is counted once in StatsTracker under the login-failure event, keyed by its
 * kind.
 */
package com.xiaomi.passport.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.xiaomi.d.support.Logger;
import com.xiaomi.passport.R;
import com.xiaomi.passport.account.AccountInfo;
import com.xiaomi.passport.data.LoginResult;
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

import java.io.IOException;

import javax.net.ssl.SSLException;

public abstract class LoginBaseTask extends AsyncTask<Void, Void, LoginResult> {

    private static final String TAG = "LoginBaseTask";
    protected String mEventId;
    protected String mUserId;
    protected final String mServiceId;

    /**
     * Set to null whenever the task finds the activity gone or finishing, so later callbacks do no
     * UI work.
     */
    private Activity mActivity;
    private SimpleDialogFragment mProgressDialog;

    public LoginBaseTask(Activity activity, String userId, String serviceId) {
        mActivity = activity;
        mUserId = userId;
        mServiceId = serviceId;
    }

    @Override
    protected void onPreExecute() {
        // Cancelling here makes doInBackground return null at its first check, and AsyncTask then
        // routes completion to onCancelled instead of onPostExecute.
        if (mActivity == null || mActivity.isFinishing()) {
            cancel(true);
            mActivity = null;
            return;
        }

        mProgressDialog = new SimpleDialogFragment.AlertDialogFragmentBuilder(2)
                .setMessage(mActivity.getString(R.string.passport_checking_account)).create();
        // A dismissal cancels the task with interruption, so its result goes to onCancelled and
        // processLoginBaseResult is not called.
        mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                cancel(true);
            }
        });
        mProgressDialog.show(mActivity.getFragmentManager(), "LoginProgress");
    }

    @Override
    protected LoginResult doInBackground(Void... params) {

        if (isCancelled()) {
            return null;
        }

        // Each catch sets errorKey before returning; the finally block runs after the return value
        // is built, so the statistic is sent for every caught failure.
        String errorKey = null;
        mEventId = null;

        try {
            com.xiaomi.passport.api.model.LoginResult accountSession = getAccountInfo();

            // A null session or a cancel during the network call gives status 3; when cancelled,
            // AsyncTask passes this result to onCancelled rather than onPostExecute.
            if (accountSession == null || isCancelled()) {
                Logger.warn(TAG, "login failure, failed to get service token");
                return new LoginResult(null, 3, mServiceId, mUserId, null);
            }

            Logger.info(TAG, "login success");
            // Status -1 marks success; each failure branch below uses one of the codes 1 to 10.
            return new LoginResult(accountSession, -1, mServiceId, mUserId, null);
        } catch (PasswordRequiredException e) {
            Logger.error(TAG, "invalid pwd", e);
            errorKey = "password_error";
            // The reason goes in the sixth constructor argument, the same slot the captcha branch
            // uses for its url.
            String reason = e.getReason();
            return new LoginResult(null,
                    1, mServiceId, mUserId, null, reason, null, null);
        } catch (ServerException e) {
            Logger.error(TAG, "invalid response", e);
            errorKey = "server_error";
            return new LoginResult(null, 3, mServiceId, mUserId, null);
        } catch (SSLException e) {
            Logger.error(TAG, "SSLException exception", e);
            errorKey = "ssl_hand_shake_exception";
            return new LoginResult(null,
                    10, mServiceId,
                    mUserId, null);
        } catch (IOException e) {
            Logger.error(TAG, "io exception", e);
            errorKey = "network_error";
            return new LoginResult(null,
                    2, mServiceId,
                    mUserId, null);
        } catch (ResponseException e) {
            Logger.error(TAG, "IllegalDeviceException", e);
            errorKey = "illegal_device_id";
            // Uses the two-argument constructor, so this result carries neither the service id nor
            // the user id.
            return new LoginResult(null, 9);
        } catch (AccessDeniedException e) {
            Logger.error(TAG, "access denied", e);
            errorKey = "access_denied";
            return new LoginResult(null,
                    4,
                    mServiceId,
                    mUserId, null);
        } catch (ExpiredTokenException e) {
            Logger.error(TAG, "auth failure", e);
            errorKey = "authentication_failure";
            // An expired token gives status 3, like a server error or a missing session, but with
            // its own stats key.
            return new LoginResult(null,
                    3,
                    mServiceId,
                    mUserId, null);
        } catch (VerificationRequiredException e) {
            Logger.error(TAG, "need verification", e);
            errorKey = "need_step2";
            String verifyUrl = e.getVerifyUrl();
            AccountInfo info = e.getAccountInfo();
            // Status 6 carries the account info and verify url needed for a second verification
            // step.
            return new LoginResult(null,
                    6, mServiceId,
                    mUserId, null, null, info, verifyUrl);
        } catch (CaptchaRequiredException e) {
            Logger.error(TAG, "need captcha or captcha wrong", e);
            errorKey = "captcha_error";
            String url = e.getCaptchaUrl();
            return new LoginResult(null,
                    5, mServiceId, mUserId, null, url,
                    null, null);
        } catch (UserNotFoundException e) {
            Logger.error(TAG, "invalid username", e);
            errorKey = "invalid_user_name";
            return new LoginResult(null,
                    7, mServiceId, mUserId, null, null,
                    null, null);
        } catch (ErrorResultException e) {
            Logger.error(TAG, "need notification", e);
            errorKey = "need_notification";
            String errorCode = e.getErrorCode();
            // Status 8 is the only result built with the nine-argument constructor, passing the
            // server's error code last.
            return new LoginResult(null,
                    8, mServiceId, mUserId,
                    null, null, null, null, errorCode);
        } finally {
            // only failures are reported, keyed by their error kind
            if (errorKey != null) {
                StatsTracker.getInstance().onEvent("V2.0_login_failure", errorKey);
            }
        }
    }

    @Override
    protected void onPostExecute(final LoginResult result) {
        if (mProgressDialog != null) {
            // Dismissed allowing state loss because the host activity may already have saved its
            // state when the task finishes.
            mProgressDialog.dismissAllowingStateLoss();
        }
        // A gone or finishing activity, or a null result, ends here without calling
        // processLoginBaseResult.
        if (mActivity == null || mActivity.isFinishing() || result == null) {
            mActivity = null;
            return;
        }

        processLoginBaseResult(result);
    }

    @Override
    protected void onCancelled(LoginResult loginResult) {
        super.onCancelled(loginResult);

        // The dialog is dismissed only while it is attached to an activity that is not finishing.
        if (mProgressDialog != null && mProgressDialog.getActivity() != null && !mProgressDialog.getActivity().isFinishing()) {
            mProgressDialog.dismissAllowingStateLoss();
        }
    }

    /**
     * Runs on the background thread; a null return is treated as failure with status 3, and each
     * declared exception maps to its own status in doInBackground.
     */
    protected abstract com.xiaomi.passport.api.model.LoginResult getAccountInfo() throws IOException,
            CaptchaRequiredException, UserNotFoundException, ServerException,
            AccessDeniedException, ExpiredTokenException, PasswordRequiredException, VerificationRequiredException, ErrorResultException, ResponseException;

    /**
     * Called on the main thread with a non-null result, only while the activity is present and not
     * finishing.
     */
    protected abstract void processLoginBaseResult(LoginResult result);
}
