/*
 * Shadows AccountManager so that addAccount and getAuthToken reach a real authenticator. Each call
 * builds a Task, which binds the manifest's authenticator service once per Application and calls
 * it with the Task as the response binder. The Task completes when the authenticator answers
 * through onResult or onError. Completion stores the result, releases the latch getResult waits
 * on, and posts the caller's callback to the given handler or to the main looper.
 */
package com.xiaomi.passport;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Test host: the part of Android's AccountManagerService that Robolectric leaves out. addAccount and
 * getAuthToken go, as on a device, to the authenticator service the manifest declares for the
 * account type (a cached auth token is answered without it); an intent in the answer is started
 * from the caller's activity.
 */
@Implements(AccountManager.class)
public class ShadowAuthenticatingAccountManager extends ShadowAccountManager {

    @Implementation
    protected AccountManagerFuture<Bundle> addAccount(final String accountType, final String authTokenType,
            final String[] requiredFeatures, Bundle addAccountOptions, Activity activity,
            AccountManagerCallback<Bundle> callback, Handler handler) {
        // Copying the options keeps the caller's Bundle unchanged when the package name is added;
        // null becomes an empty Bundle.
        final Bundle options = addAccountOptions == null ? new Bundle() : new Bundle(addAccountOptions);
        options.putString(AccountManager.KEY_ANDROID_PACKAGE_NAME, RuntimeEnvironment.getApplication().getPackageName());
        // start runs synchronously inside run, so an authenticator that answers at once has
        // finished the Task before it is returned.
        return new Task(activity, callback, handler) {
            @Override
            void start(IAccountAuthenticator authenticator) throws Exception {
                authenticator.addAccount(this, accountType, authTokenType, requiredFeatures, options);
            }
        }.run();
    }

    @Implementation
    protected AccountManagerFuture<Bundle> getAuthToken(Account account, String authTokenType, Bundle options,
            boolean notifyAuthFailure, AccountManagerCallback<Bundle> callback, Handler handler) {
        // Passes a null activity, so an answer holding KEY_INTENT finishes the Task with that
        // Bundle instead of starting anything.
        return getAuthToken(account, authTokenType, options, (Activity) null, callback, handler);
    }

    @Implementation
    protected AccountManagerFuture<Bundle> getAuthToken(final Account account, final String authTokenType,
            Bundle options, Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
        final Bundle opts = options == null ? new Bundle() : new Bundle(options);
        opts.putString(AccountManager.KEY_ANDROID_PACKAGE_NAME, RuntimeEnvironment.getApplication().getPackageName());
        // Read when the call is made; a non-null token is answered from it, and run still binds
        // the authenticator but does not call it.
        final String cached = peekAuthToken(account, authTokenType);
        return new Task(activity, callback, handler) {
            @Override
            void start(IAccountAuthenticator authenticator) throws Exception {
                if (cached != null) {
                    Bundle b = new Bundle();
                    b.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
                    b.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
                    b.putString(AccountManager.KEY_AUTHTOKEN, cached);
                    onResult(b);
                } else {
                    authenticator.getAuthToken(this, account, authTokenType, opts);
                }
            }
        }.run();
    }

    /**
     * These two remember which Application the authenticator was bound for; a different
     * Application instance triggers a fresh bind.
     */
    private static Context sBoundFor;
    private static IAccountAuthenticator sAuthenticator;

    /**
     * The authenticator of com.xiaomi, found in the manifest and bound as the system binds it (once
     * per application, from the main thread: see PassportTestHost.install).
     */
    public static synchronized IAccountAuthenticator bindAuthenticator() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        if (sBoundFor == app) {
            return sAuthenticator;
        }
        Intent intent = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(app.getPackageName());
        // The first service in the package answering the authenticator action is used; get(0)
        // throws if the manifest declares none.
        List<ResolveInfo> services = app.getPackageManager().queryIntentServices(intent, 0);
        @SuppressWarnings("unchecked")
        Class<? extends Service> cls = (Class<? extends Service>) Class.forName(services.get(0).serviceInfo.name);
        sAuthenticator = IAccountAuthenticator.Stub.asInterface(
                Robolectric.buildService(cls, intent).create().get().onBind(intent));
        sBoundFor = app;
        return sAuthenticator;
    }

    /**
     * One pending request: the authenticator answers through this response binder, and the same
     * object is the future handed to the caller.
     */
    private abstract static class Task extends IAccountAuthenticatorResponse.Stub implements AccountManagerFuture<Bundle> {
        private final Activity mActivity;
        private final AccountManagerCallback<Bundle> mCallback;
        private final Handler mHandler;
        private final CountDownLatch mDone = new CountDownLatch(1);
        /**
         * Written on the answering thread and read in getResult; the latch countdown after the
         * write also makes it visible.
         */
        private volatile Bundle mResult;

        Task(Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
            mActivity = activity;
            mCallback = callback;
            mHandler = handler != null ? handler : new Handler(Looper.getMainLooper());
        }

        abstract void start(IAccountAuthenticator authenticator) throws Exception;

        Task run() {
            try {
                // A failure in binding or in the first call is rethrown unchecked, so the caller
                // gets no future.
                start(bindAuthenticator());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return this;
        }

        @Override
        public void onResult(Bundle result) {
            // A result holding KEY_INTENT while a caller activity is present is not a completion:
            // the intent is started from that activity and the Task stays open, so getResult keeps
            // waiting.
            final Intent intent = result == null ? null : (Intent) result.getParcelable(AccountManager.KEY_INTENT);
            if (intent != null && mActivity != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mActivity.startActivity(intent);
                    }
                });
                return;
            }
            finish(result);
        }

        @Override
        public void onRequestContinued() {
        }

        @Override
        public void onError(int errorCode, String errorMessage) {
            Bundle b = new Bundle();
            b.putInt(AccountManager.KEY_ERROR_CODE, errorCode);
            b.putString(AccountManager.KEY_ERROR_MESSAGE, errorMessage);
            finish(b);
        }

        /**
         * The latch is released before the callback is posted, so a callback that calls getResult
         * returns at once.
         */
        private void finish(Bundle result) {
            mResult = result;
            mDone.countDown();
            if (mCallback != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mCallback.run(Task.this);
                    }
                });
            }
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            // cancel never succeeds; the request runs until it is answered.
            return false;
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public boolean isDone() {
            return mDone.getCount() == 0;
        }

        @Override
        public Bundle getResult() {
            // Waits up to 30 s; a timeout or an interrupt becomes IllegalStateException.
            return getResult(30, TimeUnit.SECONDS);
        }

        @Override
        public Bundle getResult(long timeout, TimeUnit unit) {
            try {
                // An onError answer also counts as done: getResult then returns the Bundle with
                // the error code and message instead of throwing.
                if (!mDone.await(timeout, unit)) {
                    throw new IllegalStateException("no answer from the authenticator");
                }
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            return mResult;
        }
    }
}
