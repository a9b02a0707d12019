/*
 * Fetches a random password from PassportApi on a background thread and hands it, on the main
 * thread, to the callback set through the Builder. Any exception is logged and turns into null,
 * and null shows an unknown-error dialog instead. Nothing happens once the Activity is finishing.
 */
package com.xiaomi.passport.task;

import android.app.Activity;
import android.os.AsyncTask;

import com.xiaomi.d.support.Logger;
import com.xiaomi.passport.R;
import com.xiaomi.passport.api.PassportApi;
import com.xiaomi.passport.ui.SimpleDialogFragment;

/**
 * Asks the passport server for a random password; a failure is shown as an error dialog.
 */
public class AutoGeneratePwdTask extends AsyncTask<Void, Void, String> {
    private static final String TAG = "AutoGeneratePwdTask";

    private final Activity mActivity;
    private final GenerateSuccessRunnable mGenerateSuccessRunnable;

    public interface GenerateSuccessRunnable {
        void run(String password);
    }

    private AutoGeneratePwdTask(Builder builder) {
        mActivity = builder.mActivity;
        mGenerateSuccessRunnable = builder.mGenerateSuccessRunnable;
    }

    @Override
    protected String doInBackground(Void... params) {
        // Catching every Exception keeps failures inside the task. null is the single failure
        // signal, so a null from getRandomPassword also counts as a failure.
        try {
            return PassportApi.getRandomPassword();
        } catch (Exception e) {
            Logger.error(TAG, "generate password failed", e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(String password) {
        // Returning here keeps both the callback and the dialog away from an Activity that is
        // closing.
        if (mActivity.isFinishing()) {
            return;
        }
        if (password != null) {
            // The callback is optional; with none set, a generated password is dropped silently.
            if (mGenerateSuccessRunnable != null) {
                mGenerateSuccessRunnable.run(password);
            }
        } else {
            SimpleDialogFragment dialog = new SimpleDialogFragment.AlertDialogFragmentBuilder(1)
                    .setMessage(mActivity.getString(R.string.passport_error_unknown)).create();
            dialog.setPositiveButton(android.R.string.ok, null);
            dialog.showAllowingStateLoss(mActivity.getFragmentManager(), "generate_pwd_failed");
        }
    }

    public static class Builder {
        private final Activity mActivity;
        private GenerateSuccessRunnable mGenerateSuccessRunnable;

        /**
         * The Activity is required up front because onPostExecute uses it for the finishing check
         * and for the error dialog.
         */
        public Builder(Activity activity) {
            mActivity = activity;
        }

        public Builder setGenerateSuccessRunnable(GenerateSuccessRunnable runnable) {
            mGenerateSuccessRunnable = runnable;
            return this;
        }

        public AutoGeneratePwdTask build() {
            return new AutoGeneratePwdTask(this);
        }
    }
}
