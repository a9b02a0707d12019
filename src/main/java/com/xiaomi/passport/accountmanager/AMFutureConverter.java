/*
 * Wraps a ServiceTokenFuture as an AccountManagerFuture for callers of the platform account API.
 * Cancel and the state queries pass straight through. getResult waits on the wrapped future and
 * maps its failures onto the exceptions AccountManagerFuture declares. It then packs the token
 * into a bundle under KEY_AUTHTOKEN.
 */
package com.xiaomi.passport.accountmanager;

import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.os.Bundle;

import com.xiaomi.passport.servicetoken.ServiceTokenFuture;
import com.xiaomi.passport.servicetoken.ServiceTokenResult;

import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Shows a service-token future as an AccountManager future whose bundle holds the auth token
 * "serviceToken,security".
 */
class AMFutureConverter {

    static AccountManagerFuture<Bundle> fromServiceTokenFuture(final ServiceTokenFuture future) {
        return new AccountManagerFuture<Bundle>() {
            @Override
            public boolean cancel(boolean mayInterruptIfRunning) {
                return future.cancel(mayInterruptIfRunning);
            }

            @Override
            public boolean isCancelled() {
                return future.isCancelled();
            }

            @Override
            public boolean isDone() {
                return future.isDone();
            }

            @Override
            public Bundle getResult() throws OperationCanceledException, IOException, AuthenticatorException {
                // A null unit selects the untimed get below, so this waits with no limit.
                return getResult(0, null);
            }

            @Override
            public Bundle getResult(long timeout, TimeUnit unit)
                    throws OperationCanceledException, IOException, AuthenticatorException {
                ServiceTokenResult result;
                try {
                    result = unit == null ? future.get() : future.get(timeout, unit);
                } catch (CancellationException | InterruptedException | TimeoutException e) {
                    // Cancellation, interruption and timeout all surface as
                    // OperationCanceledException, the only waiting failure the interface declares.
                    throw new OperationCanceledException(e);
                } catch (ExecutionException e) {
                    // An I/O failure inside the future is rethrown as itself; any other cause is
                    // wrapped as an authenticator failure.
                    if (e.getCause() instanceof IOException) {
                        throw (IOException) e.getCause();
                    }
                    throw new AuthenticatorException(e.getCause());
                }
                // A future that completed with null counts as a failure, not an empty bundle.
                if (result == null) {
                    throw new AuthenticatorException("no service token");
                }
                Bundle bundle = new Bundle();
                // Joined like EncryptedPassword.build: tokens abc and xyz give abc,xyz.
                bundle.putString(AccountManager.KEY_AUTHTOKEN, result.serviceToken + "," + result.security);
                return bundle;
            }
        };
    }
}
