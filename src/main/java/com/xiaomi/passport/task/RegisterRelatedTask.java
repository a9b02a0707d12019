/*
 * Runs one registration-related call off the UI thread behind a progress dialog, then turns the
 * integer code it returns into a callback or a user-visible error message. The Builder gathers the
 * activity, an optional progress text and optional callbacks, and the constructor copies them.
 * onPreExecute shows the dialog, and dismissing that dialog cancels the task. doInBackground runs
 * the RegisterRelatedRunnable. onPostExecute or onCancelled then closes the dialog, and only a
 * non-null result reaches handleOnPostExecute, which subclasses can reuse or bypass.
 */
package com.xiaomi.passport.task;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.xiaomi.passport.R;
import com.xiaomi.passport.ui.SimpleDialogFragment;

public class RegisterRelatedTask extends AsyncTask<Void, Void, Integer> {
    /**
     * Result codes 0 to 11 are what RegisterRelatedRunnable.run is expected to return;
     * handleOnPostExecute switches on them.
     */
    public static final int RESULT_OK = 0;

    /** IOException, possibly network issue */
    public static final int ERROR_NETWORK = 1;

    /** Unexpected error from server */
    public static final int ERROR_SERVER = 2;

    /** SIM card not ready */
    public static final int ERROR_SIM_NOT_READY = 3;

    /** Invalid device id sent to server */
    public static final int ERROR_INVALID_DEV_ID = 4;

    /** Invalid verify code entered */
    public static final int ERROR_VERIFY_CODE = 5;

    /** Invalid phone number */
    public static final int ERROR_PHONE_ERROR = 6;

    /**
     * Need captcha to confirm the request.
     */
    public static final int ERROR_NEED_CAPTCHA = 7;

    /**
     * Service token expired.
     */
    public static final int ERROR_TOKEN_EXPIRED = 8;

    /***
     * Send verify code exceed limit.
     */
    public static final int ERROR_SEND_CODE_EXCEED_LIMIT = 9;

    /**
     * With no email-registered callback this code shows the duplicate-email message.
     */
    public static final int ERROR_EMAIL_REGISTERED_BEFORE = 10;

    /**
     * Has no case of its own in handleOnPostExecute, so it reaches the default unknown-error
     * message.
     */
    public static final int ERROR_UNKNOWN = 11;

    /**
     * Used for strings and the fragment manager; onPreExecute dereferences it, so it must not be
     * null.
     */
    protected final Activity mActivity;

    private final String mProgressDialogMessage;

    /**
     * The background work; when null, doInBackground returns null and no result is handled.
     */
    private final RegisterRelatedRunnable mRegRelatedRunnable;

    private final Runnable mRegSuccessRunnable;

    private final Runnable mNeedCaptchaRunnable;

    private final Runnable mEmailRegisteredBeforeRunnable;

    /**
     * When set, receives the error text in place of the default error dialog.
     */
    private final RegisterFailedRunnable mRegisterFailedRunnable;

    /**
     * Created in onPreExecute and read only by dismissProgressDialog.
     */
    private SimpleDialogFragment mProgressDialog;

    /**
     * Copies the builder's references without checks; any callback left unset stays null and its
     * default path is used.
     */
    protected RegisterRelatedTask(Builder builder) {
        mActivity = builder.mActivity;
        mProgressDialogMessage = builder.mProgressDialogMessage;
        mRegRelatedRunnable = builder.mRegRelatedRunnable;
        mRegSuccessRunnable = builder.mRegSuccessRunnable;
        mNeedCaptchaRunnable = builder.mNeedCaptchaRunnable;
        mRegisterFailedRunnable = builder.mRegisterFailedRunnable;
        mEmailRegisteredBeforeRunnable = builder.mEmailRegisteredBeforeRunnable;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // A null or empty progress message falls back to passport_checking_account.
        mProgressDialog =
                new SimpleDialogFragment.AlertDialogFragmentBuilder(2)
                        .setMessage(!TextUtils.isEmpty(mProgressDialogMessage) ? mProgressDialogMessage :
                                mActivity.getString(R.string.passport_checking_account))
                        .create();
        // Dismissing the dialog, for example when the user backs out, cancels the task, so
        // onCancelled runs in place of onPostExecute and no result callback fires.
        mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                RegisterRelatedTask.this.cancel(true);
            }
        });
        mProgressDialog.showAllowingStateLoss(mActivity.getFragmentManager(), "RegRelatedProgress");
    }

    @Override
    protected Integer doInBackground(Void... params) {
        // Null here makes onPostExecute only close the dialog.
        return mRegRelatedRunnable == null ? null : mRegRelatedRunnable.run();
    }

    @Override
    protected void onCancelled(Integer result) {
        super.onCancelled(result);
        // A cancelled task discards its result; only the dialog is closed.
        dismissProgressDialog();
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        dismissProgressDialog();
        // A null result only closes the dialog; subclasses pass null to close it while handling
        // the code themselves.
        if (result != null) {
            handleOnPostExecute(mActivity, result);
        }
    }

    /**
     * Skips everything when the activity is null or finishing, so no dialog is shown on a closing
     * activity. The success, captcha and email callbacks consume their code and return; every
     * other code becomes a message.
     */
    protected void handleOnPostExecute(Activity activity, int result) {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        String message;
        switch (result) {
            case RegisterRelatedTask.RESULT_OK: {
                if (mRegSuccessRunnable != null) {
                    mRegSuccessRunnable.run();
                }
                return;
            }
            case RegisterRelatedTask.ERROR_NEED_CAPTCHA: {
                if (mNeedCaptchaRunnable != null) {
                    mNeedCaptchaRunnable.run();
                    return;
                }
                // without a captcha handler this falls through to the network error message
            }
            case RegisterRelatedTask.ERROR_NETWORK: {
                message = activity.getString(R.string.passport_error_network);
                break;
            }
            case RegisterRelatedTask.ERROR_SERVER: {
                message = activity.getString(R.string.passport_error_server);
                break;
            }
            case RegisterRelatedTask.ERROR_SIM_NOT_READY: {
                message = activity.getString(R.string.passport_error_sim_not_ready);
                break;
            }
            case RegisterRelatedTask.ERROR_INVALID_DEV_ID: {
                message = activity.getString(R.string.passport_error_invalid_dev_id);
                break;
            }
            case RegisterRelatedTask.ERROR_VERIFY_CODE: {
                message = activity.getString(R.string.passport_wrong_vcode);
                break;
            }
            case RegisterRelatedTask.ERROR_PHONE_ERROR: {
                message = activity.getString(R.string.passport_error_phone_error);
                break;
            }
            case RegisterRelatedTask.ERROR_SEND_CODE_EXCEED_LIMIT: {
                message = activity.getString(R.string.passport_send_too_many_code);
                break;
            }
            // The callback, when present, replaces the error path entirely.
            case RegisterRelatedTask.ERROR_EMAIL_REGISTERED_BEFORE: {
                if (mEmailRegisteredBeforeRunnable != null) {
                    mEmailRegisteredBeforeRunnable.run();
                    return;
                }
                message = activity.getString(R.string.passport_error_dup_email);
                break;
            }
            // Catches ERROR_TOKEN_EXPIRED (8), ERROR_UNKNOWN (11) and any unlisted value, such as
            // 101.
            default:
                message = activity.getString(R.string.passport_error_unknown);
        }
        // The failed callback and the error dialog are mutually exclusive: one or the other
        // handles the message.
        if (mRegisterFailedRunnable != null) {
            mRegisterFailedRunnable.run(message);
        } else {
            showErrorDialog(activity, message);
        }
    }

    /**
     * Shows nothing when the activity or message is null; the OK button has no listener.
     */
    protected void showErrorDialog(Activity activity, String message) {
        if (activity != null && message != null) {
            SimpleDialogFragment registerFailDialog =
                    new SimpleDialogFragment.AlertDialogFragmentBuilder(1)
                            .setTitle(activity.getString(R.string.passport_reg_failed))
                            .setMessage(message).create();
            registerFailDialog.setPositiveButton(android.R.string.ok, null);
            registerFailDialog.showAllowingStateLoss(activity.getFragmentManager(), "register_fail_dialog");
        }
    }

    private void dismissProgressDialog() {
        // The dialog may be null if onPreExecute never ran; nothing is dismissed once the owning
        // activity is gone or finishing.
        if (null != mProgressDialog && mProgressDialog.getActivity() != null && !mProgressDialog.getActivity().isFinishing()) {
            mProgressDialog.dismissAllowingStateLoss();
        }
    }

    /**
     * Receives the localized failure message chosen by handleOnPostExecute.
     */
    public interface RegisterFailedRunnable {
        public void run(String msg);
    }

    /**
     * Called from doInBackground, so it runs off the UI thread and must return one of the result
     * codes.
     */
    public interface RegisterRelatedRunnable {
        public int run();
    }

    /**
     * Only the activity is required; every setter is optional and returns the builder for
     * chaining.
     */
    public static class Builder {
        private Activity mActivity;

        private String mProgressDialogMessage;

        private RegisterRelatedRunnable mRegRelatedRunnable;

        private Runnable mRegSuccessRunnable;

        private Runnable mNeedCaptchaRunnable;

        private RegisterFailedRunnable mRegisterFailedRunnable;

        private Runnable mEmailRegisteredBeforeRunnable;

        public Builder(Activity activity) {
            mActivity = activity;
        }

        public Builder setProgressDialogMessage(String message) {
            mProgressDialogMessage = message;
            return this;
        }

        public Builder setRegRelatedRunnable(RegisterRelatedRunnable regRelatedRunnable) {
            mRegRelatedRunnable = regRelatedRunnable;
            return this;
        }

        public Builder setRegSuccessRunnable(Runnable regSuccessRunnable) {
            mRegSuccessRunnable = regSuccessRunnable;
            return this;
        }

        public Builder setNeedCaptchaRunnable(Runnable needCaptchaRunnable) {
            mNeedCaptchaRunnable = needCaptchaRunnable;
            return this;
        }

        public Builder setRegisterFailedRunnable(RegisterFailedRunnable regFailedRunnable) {
            mRegisterFailedRunnable = regFailedRunnable;
            return this;
        }

        public Builder setEmailRegisteredBeforeRunnable(Runnable emailRegisteredBeforeRunnable) {
            mEmailRegisteredBeforeRunnable = emailRegisteredBeforeRunnable;
            return this;
        }

        /**
         * Each call makes a fresh task; an AsyncTask can be executed only once.
         */
        public RegisterRelatedTask build() {
            return new RegisterRelatedTask(this);
        }
    }
}
