/*
 * Holds one process-wide LogAutoUploader that callers fetch with getInstance and may replace with
 * setInstance; until replaced, it is a no-op uploader that ignores every upload call.
 */
package com.xiaomi.d.support;

import android.content.Context;

public abstract class LogAutoUploader {

    private static final String TAG = "LogAutoUploader";

    public abstract void upload(Context context);

    public static LogAutoUploader getInstance() {
        return instance;
    }

    public static void setInstance(LogAutoUploader uploader) {

        instance = uploader;
    }

    private static class NoopUploader extends LogAutoUploader {

        @Override
        public void upload(Context context) {
        }
    }

    private static LogAutoUploader instance = new NoopUploader();
}
