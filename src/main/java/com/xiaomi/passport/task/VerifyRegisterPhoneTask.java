/*
 * Asks the server whether a phone number can be registered, then either opens the next
 * registration screen or reports the failure. doInBackground calls
 * AccountHelper.checkRegisterPhone and stores the returned RegPhoneInfo in mRegUserInfo. It may
 * also download an avatar, logs statistics, and maps each exception to a result code.
 * onPostExecute then reads that field on the main thread. A success goes to the caller's callback
 * for its status, or to a default screen. A restricted phone gets its own dialog, and every other
 * failure goes through the base class's default error handling.
 */
package com.xiaomi.passport.task;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.xiaomi.passport.api.model.RegPhoneInfo;
import com.xiaomi.passport.exception.ResponseException;
import com.xiaomi.passport.exception.TicketException;
import com.xiaomi.passport.exception.UserRestrictedException;
import com.xiaomi.passport.http.AccessDeniedException;
import com.xiaomi.passport.http.ExpiredTokenException;
import com.xiaomi.passport.http.ServerException;
import com.xiaomi.passport.R;
import com.xiaomi.passport.ui.AccountRecycleFragment;
import com.xiaomi.passport.ui.InputRegisterPasswordFragment;
import com.xiaomi.passport.ui.SimpleDialogFragment;
import com.xiaomi.passport.utils.AccountHelper;
import com.xiaomi.passport.utils.PassportStatHelper;
import com.xiaomi.passport.utils.SysHelper;

import java.io.IOException;

/**
 * Checks whether a phone number can be registered. A successful check is routed by the server
 * status in RegPhoneInfo: 0 means not registered, 1 possibly recycled, 2 registered and not
 * recycled. The base class only handles failures.
 */
public class VerifyRegisterPhoneTask extends RegisterRelatedTask {

    private static final String TAG = "VerifyRegisterPhoneTask";

    /**
     * 11 + 90 = 101, which is clear of the base codes 0 to 11; only this class's onPostExecute
     * handles it.
     */
    private static final int ERROR_RESTRICTED = RegisterRelatedTask.ERROR_UNKNOWN + 90;

    /**
     * Gets the parsed server reply, in place of this class's default navigation for one status.
     */
    public interface onVerifySuccessRunnable {
        public void run(RegPhoneInfo regUserInfo);
    }

    private final String mRegPhoneNum;

    /**
     * Whether this is empty decides how a TicketException is reported.
     */
    private final String mTicket;

    /**
     * Passed unchanged to checkRegisterPhone.
     */
    private final String mHashedSimId;

    /**
     * Selects up-link or down-link statistics event names and is forwarded to the next screen.
     */
    private final boolean mIsUpLinkReg;

    private final boolean mOnSetupGuide;

    /**
     * Used only as a statistics attribute.
     */
    private String mCallerPackageName;

    /**
     * Written in doInBackground and read in onPostExecute only for RESULT_OK; it stays null when
     * the check throws.
     */
    private RegPhoneInfo mRegUserInfo = null;

    private final onVerifySuccessRunnable mNotRegisteredPhoneRunnable;

    private final onVerifySuccessRunnable mRegisteredNotRecycledPhoneRunnable;

    private final onVerifySuccessRunnable mPossiblyRecycledPhoneRunnable;

    /**
     * Handler for the restricted dialog's only button; may be null.
     */
    private final DialogInterface.OnClickListener mOnChangePhoneRegClickListener;

    private VerifyRegisterPhoneTask(Builder builder) {
        // The base gets only the activity, so it uses the default progress text and has no
        // callbacks. Failures passed to it therefore always show its default error dialog.
        super(new RegisterRelatedTask.Builder(builder.mActivity));
        mRegPhoneNum = builder.mRegPhoneNum;
        mTicket = builder.mTicket;
        mHashedSimId = builder.mHashedSimId;
        mIsUpLinkReg = builder.mIsUpLinkReg;
        mOnSetupGuide = builder.mOnSetupGuide;
        mCallerPackageName = builder.mPackageName;
        mNotRegisteredPhoneRunnable = builder.mNotRegisteredPhoneRunnable;
        mRegisteredNotRecycledPhoneRunnable = builder.mRegisteredNotRecycledPhoneRunnable;
        mPossiblyRecycledPhoneRunnable = builder.mPossiblyRecycledPhoneRunnable;
        mOnChangePhoneRegClickListener = builder.mOnChangePhoneRegClickListener;
    }

    /**
     * Passing null to super closes the progress dialog without running the base handling. Only
     * codes this class does not handle itself are passed through unchanged.
     */
    @Override
    protected void onPostExecute(Integer result) {
        if (result == null) {
            super.onPostExecute(null);
            return;
        }

        switch (result) {
            case RegisterRelatedTask.RESULT_OK: {
                super.onPostExecute(null);
                // RESULT_OK is returned only after checkRegisterPhone returned, so mRegUserInfo is
                // set here.
                switch (mRegUserInfo.getStatus()) {
                    case 0:
                        PassportStatHelper.statPhoneRegisterCountEvent("not_registered_phone", mIsUpLinkReg, mOnSetupGuide, mCallerPackageName);
                        // For status 0, two events are logged; for example, an up-link
                        // registration logs upLink_visit_password_page.
                        PassportStatHelper.statPhoneRegisterCountEvent(mIsUpLinkReg ? "upLink_visit_password_page" : "downLink_visit_password_page", mIsUpLinkReg, mOnSetupGuide, mCallerPackageName);
                        // A supplied callback replaces the default screen, and break skips it.
                        if (mNotRegisteredPhoneRunnable != null) {
                            mNotRegisteredPhoneRunnable.run(mRegUserInfo);
                            break;
                        }
                        onNotRegisterPhone();
                        break;
                    case 2:
                        PassportStatHelper.statPhoneRegisterCountEvent("registered_not_recycled_phone", mIsUpLinkReg, mOnSetupGuide, mCallerPackageName);
                        if (mRegisteredNotRecycledPhoneRunnable != null) {
                            mRegisteredNotRecycledPhoneRunnable.run(mRegUserInfo);
                            break;
                        }
                        onRegisteredNotRecycledPhone();
                        break;
                    case 1:
                        PassportStatHelper.statPhoneRegisterCountEvent("registered_possibly_recycled_phone", mIsUpLinkReg, mOnSetupGuide, mCallerPackageName);
                        if (mPossiblyRecycledPhoneRunnable != null) {
                            mPossiblyRecycledPhoneRunnable.run(mRegUserInfo);
                            break;
                        }
                        onPossiblyRecycledPhone();
                        break;
                    // With an unknown status the progress dialog is already closed and nothing
                    // else happens.
                    default:
                        Log.e(TAG, "unexpected status: " + mRegUserInfo.getStatus());
                }
                break;
            }
            // Handled here, because the base would report code 101 as an unknown error.
            case ERROR_RESTRICTED: {
                super.onPostExecute(null);
                PassportStatHelper.statPhoneRegisterCountEvent("reg_restricted_phone", mIsUpLinkReg, mOnSetupGuide, mCallerPackageName);
                showRestrictedRegDialog();
                break;
            }
            // For example, ERROR_NETWORK and the ERROR_UNKNOWN mapped from access-denied errors
            // reach the base message dialog.
            default:
                super.onPostExecute(result);
        }
    }

    /**
     * The dialog is not cancelable, so the change-phone button is the only way to close it.
     */
    private void showRestrictedRegDialog() {
        SimpleDialogFragment registerRestrictedDialog =
                new SimpleDialogFragment.AlertDialogFragmentBuilder(1)
                        .setTitle(mActivity.getString(R.string.passport_reg_failed))
                        .setMessage(mActivity.getString(R.string.passport_register_restricted))
                        .setCancelable(false).create();
        registerRestrictedDialog.setPositiveButton(R.string.passport_change_phone_number,
                mOnChangePhoneRegClickListener);
        registerRestrictedDialog.show(mActivity.getFragmentManager(), "Register restricted");
    }

    /**
     * Default for status 0: opens the password screen with the number, the server's ticket token,
     * the up-link flag and the current intent's extras.
     */
    private void onNotRegisterPhone() {
        InputRegisterPasswordFragment inputRegisterPassword = InputRegisterPasswordFragment
                .getSetPasswordFragment(mRegPhoneNum, mRegUserInfo.getTicketToken(),
                        mIsUpLinkReg, mActivity.getIntent().getExtras());
        SysHelper.replaceToFragment(mActivity, inputRegisterPassword, true);
    }

    /**
     * Default for status 2: starts the login screen in this app's own package, copying the current
     * intent's extras and adding the server's account details. Its result comes back to the
     * activity under request code 256.
     */
    private void onRegisteredNotRecycledPhone() {
        Intent startLogin = new Intent("com.xiaomi.account.action.XIAOMI_ACCOUNT_LOGIN");
        startLogin.setPackage(mActivity.getPackageName());
        startLogin.putExtras(mActivity.getIntent());
        startLogin.putExtra("extra_user_id", mRegUserInfo.getUserId());
        startLogin.putExtra("extra_username", mRegUserInfo.getUsername());
        startLogin.putExtra("extra_ticket_token", mRegUserInfo.getTicketToken());
        startLogin.putExtra("extra_phone", mRegPhoneNum);
        startLogin.putExtra("registered_but_not_recycled_phone", true);
        startLogin.putExtra("extra_is_uplink_reg", mIsUpLinkReg);
        mActivity.startActivityForResult(startLogin, 256);
    }

    /**
     * Default for status 1: opens the account-recycle screen, built from the same account details.
     */
    private void onPossiblyRecycledPhone() {
        Bundle args = AccountRecycleFragment.getAccountRecycleExtras(
                mRegUserInfo.getUserId(), mRegUserInfo.getUsername(),
                mRegUserInfo.getTicketToken(), mRegPhoneNum, mIsUpLinkReg, mActivity.getIntent().getExtras());
        AccountRecycleFragment accountRecycle = new AccountRecycleFragment();
        accountRecycle.setArguments(args);
        SysHelper.replaceToFragment(mActivity, accountRecycle, true);
    }

    /**
     * Called from doInBackground once the check succeeds.
     */
    protected void statSucceedToVerifyPhone() {
        PassportStatHelper.statPhoneRegisterCountEvent(mIsUpLinkReg ? "up_verify_phone_success" : "down_verify_phone_success", mIsUpLinkReg, mOnSetupGuide, mCallerPackageName);
    }

    @Override
    protected Integer doInBackground(Void... params) {
        // Stays RESULT_OK unless a catch below changes it; failReason stays null exactly when
        // nothing was caught.
        int ret = RESULT_OK;
        String failReason = null;
        try {
            // Each exception caught below sets both a result code and a statistics reason.
            mRegUserInfo = AccountHelper.checkRegisterPhone(mRegPhoneNum, mTicket, mHashedSimId);
            // The avatar is downloaded before the result is returned, so a slow download delays
            // the next screen. A failed download only loses the avatar; the phone stays verified.
            if (mRegUserInfo.getAvatarUrl() != null) {
                try {
                    AccountHelper.downloadAvatarImage(mActivity, mRegUserInfo.getUserId(), mRegUserInfo.getAvatarUrl());
                } catch (IOException e) {
                    Log.e(TAG, "downloadAvatarImage", e);
                }
            }
            // Reached only when the check itself did not throw, even if the avatar download
            // failed.
            statSucceedToVerifyPhone();
        } catch (IOException e) {
            Log.e(TAG, "VerifyCodeTask", e);
            failReason = "network_error";
            ret = ERROR_NETWORK;
        } catch (AccessDeniedException e) {
            Log.e(TAG, "VerifyCodeTask", e);
            failReason = "access_denied";
            // Access-denied and expired-token errors both become ERROR_UNKNOWN, so the user sees
            // the generic message, not ERROR_TOKEN_EXPIRED.
            ret = ERROR_UNKNOWN;
        } catch (ExpiredTokenException e) {
            Log.e(TAG, "VerifyCodeTask", e);
            failReason = "authentication_failure";
            ret = ERROR_UNKNOWN;
        } catch (ServerException e) {
            Log.e(TAG, "VerifyCodeTask", e);
            failReason = "server_error";
            ret = ERROR_SERVER;
        } catch (TicketException e) {
            Log.e(TAG, "VerifyCodeTask", e);
            // An empty ticket means only the number was checked, so the number is blamed;
            // otherwise the verify code is blamed.
            if (TextUtils.isEmpty(mTicket)) {
                ret = ERROR_PHONE_ERROR;
                failReason = "invalid_phone";
            } else {
                ret = ERROR_VERIFY_CODE;
                failReason = "invalid_verify_code";
            }
        } catch (ResponseException e) {
            Log.e(TAG, "VerifyCodeTask", e);
            failReason = "illegal_device_id";
            ret = ERROR_INVALID_DEV_ID;
        } catch (UserRestrictedException e) {
            Log.e(TAG, "VerifyCodeTask", e);
            failReason = "restricted";
            ret = ERROR_RESTRICTED;
        }
        // Exactly one failure reason is logged per failed run.
        if (failReason != null) {
            PassportStatHelper.statVerifyPhoneFailureReasonCountEvent(failReason);
        }
        return ret;
    }

    /**
     * Separate from the base Builder; the two flags and package name are fixed by the constructor,
     * while the phone data and callbacks are optional.
     */
    public static class Builder {
        private Activity mActivity;
        private String mRegPhoneNum;
        private String mTicket;
        private String mHashedSimId;
        private final boolean mIsUpLinkReg;
        private final boolean mOnSetupGuide;
        private final String mPackageName;

        private onVerifySuccessRunnable mNotRegisteredPhoneRunnable;
        private onVerifySuccessRunnable mRegisteredNotRecycledPhoneRunnable;
        private onVerifySuccessRunnable mPossiblyRecycledPhoneRunnable;
        private DialogInterface.OnClickListener mOnChangePhoneRegClickListener;

        public Builder(Activity activity, boolean isUpLinkReg, boolean onSetupGuide, String packageName) {
            mActivity = activity;
            mIsUpLinkReg = isUpLinkReg;
            mOnSetupGuide = onSetupGuide;
            mPackageName = packageName;
        }

        public Builder setRegPhoneNum(String regPhoneNum) {
            mRegPhoneNum = regPhoneNum;
            return this;
        }

        public Builder setPhoneTicket(String phoneTicket) {
            mTicket = phoneTicket;
            return this;
        }

        public Builder setHashedSimId(String hashedSimId) {
            mHashedSimId = hashedSimId;
            return this;
        }

        public Builder setNotRegisteredPhoneRunnable(onVerifySuccessRunnable run) {
            mNotRegisteredPhoneRunnable = run;
            return this;
        }

        public Builder setRegisteredNotRecycledPhoneRunnable(onVerifySuccessRunnable run) {
            mRegisteredNotRecycledPhoneRunnable = run;
            return this;
        }

        public Builder setPossiblyRecycledPhoneRunnable(onVerifySuccessRunnable run) {
            mPossiblyRecycledPhoneRunnable = run;
            return this;
        }

        /**
         * This listener goes to the restricted dialog's change-phone button.
         */
        public Builder setOnClickChangePhoneListenerIfPhoneRestricted(DialogInterface.OnClickListener listener) {
            mOnChangePhoneRegClickListener = listener;
            return this;
        }

        /**
         * Each call makes a new task, since each task can execute only once.
         */
        public VerifyRegisterPhoneTask build() {
            return new VerifyRegisterPhoneTask(this);
        }
    }

}
