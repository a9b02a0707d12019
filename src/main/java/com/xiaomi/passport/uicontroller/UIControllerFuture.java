package com.xiaomi.passport.uicontroller;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * A request of the screens run off the main thread; its callback runs on the main thread when it
 * is done, unless it was cancelled (the screen is gone).
 */
public abstract class UIControllerFuture<T> extends FutureTask<T> {
    /**
     * Bound to the main looper at class load, whichever thread loads the class.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    protected UIControllerFuture(Callable<T> callable) {
        super(callable);
    }

    @Override
    protected void done() {
        // A cancelled future gets no callback, so a screen that cancels on leaving is not called
        // after it is gone.
        if (isCancelled()) {
            return;
        }
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                callCallback();
            }
        });
    }

    protected abstract void callCallback();
}
