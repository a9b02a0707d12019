/*
 * Runs the screens' login requests through the login service: each public method wraps a
 * ServiceCall in a future, starts it on the shared passport executor and returns the future, so
 * the caller can wait on it or cancel it. Inside the future, ServiceCall binds the service, waits
 * up to 30 seconds for its binder, makes one call and unbinds whatever the outcome. Login answers
 * pass through interpretLoginResult, so a failure reaches the callback as the cause of the
 * ExecutionException from get().
 */
package com.xiaomi.passport.uicontroller;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.xiaomi.passport.MiPassportUIControllerService;
import com.xiaomi.passport.api.model.LoginResult;
import com.xiaomi.passport.utils.XiaomiPassportExecutor;
import com.xiaomi.sdk.account.data.PasswordLoginRequest;
import com.xiaomi.sdk.account.data.Step2LoginRequest;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Runs the screens' logins in the UI-controller service: each call binds it, calls it off the main
 * thread and unbinds; the callback runs on the main thread.
 */
public class MiPassportUIController {
    /**
     * How long one call waits for onServiceConnected before failing with RemoteException.
     */
    private static final long BIND_TIMEOUT_SECONDS = 30;

    private final Context mContext;

    private MiPassportUIController(Context context) {
        // Keeps the application context, so the controller does not hold on to a screen.
        mContext = context.getApplicationContext();
    }

    public static MiPassportUIController get(Context context) {
        // Returns a new instance each time; instances share no state.
        return new MiPassportUIController(context);
    }

    public MiPassportLoginFuture.PasswordLoginFuture loginByPassword(final PasswordLoginRequest request,
            MiPassportLoginFuture.PasswordLoginUICallback callback) {
        return login(new ServiceCall<LoginResult>() {
            @Override
            LoginResult call(IMiPassportUIControllerService service) throws Exception {
                return MiPassportLoginFuture.interpretLoginResult(service.loginByPassword(request));
            }
        }, callback);
    }

    public MiPassportLoginFuture.PasswordLoginFuture loginByStep2(final Step2LoginRequest request,
            MiPassportLoginFuture.PasswordLoginUICallback callback) {
        return login(new ServiceCall<LoginResult>() {
            @Override
            LoginResult call(IMiPassportUIControllerService service) throws Exception {
                return MiPassportLoginFuture.interpretLoginResult(service.loginByStep2(request));
            }
        }, callback);
    }

    private MiPassportLoginFuture.PasswordLoginFuture login(ServiceCall<LoginResult> call,
            MiPassportLoginFuture.PasswordLoginUICallback callback) {
        // The future is both the task the executor runs and the handle given back to the caller.
        MiPassportLoginFuture.PasswordLoginFuture future = new MiPassportLoginFuture.PasswordLoginFuture(call, callback);
        XiaomiPassportExecutor.getSingleton().execute(future);
        return future;
    }

    public MiPassportLoginFuture.AddOrUpdateAccountFuture addOrUpdateAccountManager(final LoginResult token,
            MiPassportLoginFuture.AddOrUpdateUICallback callback) {
        MiPassportLoginFuture.AddOrUpdateAccountFuture future = new MiPassportLoginFuture.AddOrUpdateAccountFuture(
                new ServiceCall<Void>() {
                    @Override
                    Void call(IMiPassportUIControllerService service) {
                        // The service call returns nothing; null fills the Void result so get()
                        // simply reports completion.
                        service.addOrUpdateAccountManager(token);
                        return null;
                    }
                }, callback);
        XiaomiPassportExecutor.getSingleton().execute(future);
        return future;
    }

    private abstract class ServiceCall<T> implements Callable<T> {
        abstract T call(IMiPassportUIControllerService service) throws Exception;

        @Override
        public T call() throws Exception {
            // Hands the binder from the main thread, where onServiceConnected is delivered, to the
            // executor thread waiting in poll; call() must therefore run off the main thread, or
            // the wait could never be answered and would time out.
            final BlockingQueue<IBinder> bound = new LinkedBlockingQueue<IBinder>();
            ServiceConnection connection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder binder) {
                    // A null binder is not queued, so the wait runs out and the call fails as not
                    // connected.
                    if (binder != null) {
                        bound.offer(binder);
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                }
            };
            Intent intent = new Intent(mContext, MiPassportUIControllerService.class);
            // A false return ends the call with RemoteException before any wait.
            if (!mContext.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                throw new RemoteException("cannot bind the UI controller service");
            }
            try {
                // poll gives null after 30 seconds without a binder; asInterface passes that null
                // on and also gives null for a binder from another process.
                IMiPassportUIControllerService service = IMiPassportUIControllerService.Stub.asInterface(
                        bound.poll(BIND_TIMEOUT_SECONDS, TimeUnit.SECONDS));
                if (service == null) {
                    throw new RemoteException("UI controller service not connected");
                }
                return call(service);
            } finally {
                // Unbinds after a result, a thrown answer or a timeout alike, so each call holds
                // the service only while it runs.
                mContext.unbindService(connection);
            }
        }
    }
}
