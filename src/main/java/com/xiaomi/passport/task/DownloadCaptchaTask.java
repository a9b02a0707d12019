/*
 * Downloads a captcha image and its ick off the main thread and passes the pair, on the main
 * thread, to the callback set through the Builder. A path starting with "http" is fetched as a
 * full URL; anything else goes through PassportApi as a path on the passport server.
 */
package com.xiaomi.passport.task;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Pair;

import com.xiaomi.passport.api.PassportApi;

/**
 * Loads a captcha image and its ick; the path may be relative to the passport server or a full URL.
 */
public class DownloadCaptchaTask extends AsyncTask<Void, Void, Pair<Bitmap, String>> {
    private final String mCaptchaUrlPath;
    private final OnPostExecuteRunnable mOnPostExecuteRunnable;

    public interface OnPostExecuteRunnable {
        void run(Pair<Bitmap, String> result);
    }

    private DownloadCaptchaTask(Builder builder) {
        mCaptchaUrlPath = builder.mCaptchaUrlPath;
        mOnPostExecuteRunnable = builder.mOnPostExecuteRunnable;
    }

    @Override
    protected Pair<Bitmap, String> doInBackground(Void... params) {
        if (mCaptchaUrlPath.startsWith("http")) {
            return PassportApi.getCaptchaImageAndIckFromUrl(mCaptchaUrlPath);
        }
        return PassportApi.getCaptchaImageAndIck(mCaptchaUrlPath);
    }

    @Override
    protected void onPostExecute(Pair<Bitmap, String> result) {
        // The pair is passed on exactly as it came back, null included; with no callback set, it
        // is dropped.
        if (mOnPostExecuteRunnable != null) {
            mOnPostExecuteRunnable.run(result);
        }
    }

    public static class Builder {
        private String mCaptchaUrlPath;
        private OnPostExecuteRunnable mOnPostExecuteRunnable;

        public Builder setCaptchaUrlPath(String captchaUrlPath) {
            mCaptchaUrlPath = captchaUrlPath;
            return this;
        }

        public Builder setOnPostExecuteRunnable(OnPostExecuteRunnable runnable) {
            mOnPostExecuteRunnable = runnable;
            return this;
        }

        public DownloadCaptchaTask build() {
            return new DownloadCaptchaTask(this);
        }
    }
}
