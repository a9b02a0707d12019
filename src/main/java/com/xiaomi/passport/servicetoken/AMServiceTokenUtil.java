/*
 * Gets and invalidates service tokens through Android's AccountManager. Each call runs on a shared
 * cached thread pool and returns at once as a ServiceTokenFuture; a caller blocks only when it
 * calls get. Getting a token takes the first com.xiaomi account from AMUtil, asks its
 * authenticator for the auth token of the sid, and splits it at the first comma into token and
 * security. Invalidating joins the two parts with a comma again, so it names the same stored
 * string.
 */
package com.xiaomi.passport.servicetoken;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

/**
 * Service tokens through AccountManager: the account's authenticator answers getAuthToken(sid)
 * with "serviceToken,security".
 */
class AMServiceTokenUtil implements IServiceTokenUtil {
    /**
     * Threads are created as needed and reused, so several token requests can wait on
     * AccountManager at the same time.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private final AMUtil amUtil;

    AMServiceTokenUtil(AMUtil amUtil) {
        this.amUtil = amUtil;
    }

    @Override
    public ServiceTokenFuture getServiceToken(final Context context, final String sid) {
        // Only the application context is captured, so the background task holds no reference to
        // the caller's Activity.
        final Context appContext = context.getApplicationContext();
        return submit(new Callable<ServiceTokenResult>() {
            @Override
            public ServiceTokenResult call() throws Exception {
                Account account = amUtil.getXiaomiAccount(appContext);
                if (account == null) {
                    // With no com.xiaomi account, the future completes with null rather than an
                    // exception.
                    return null;
                }
                // getResult blocks this pool thread until the authenticator answers. With
                // notifyAuthFailure false, no notification is posted when the user must act, and
                // the result then carries no auth token.
                Bundle result = AccountManager.get(appContext)
                        .getAuthToken(account, sid, null, false, null, null).getResult();
                String authToken = result == null ? null : result.getString(AccountManager.KEY_AUTHTOKEN);
                if (authToken == null) {
                    return null;
                }
                int comma = authToken.indexOf(',');
                // Only the first comma splits: "abc,xyz" gives token "abc" and security "xyz",
                // "a,b,c" gives "a" and "b,c", and "abc" alone gives security null.
                return comma < 0 ? new ServiceTokenResult(authToken, null)
                        : new ServiceTokenResult(authToken.substring(0, comma), authToken.substring(comma + 1));
            }
        });
    }

    @Override
    public ServiceTokenFuture invalidateServiceToken(final Context context, final ServiceTokenResult token) {
        final Context appContext = context.getApplicationContext();
        return submit(new Callable<ServiceTokenResult>() {
            @Override
            public ServiceTokenResult call() {
                AccountManager.get(appContext).invalidateAuthToken(AMUtil.ACCOUNT_TYPE,
                        token.serviceToken + "," + token.security);
                return token;
            }
        });
    }

    private static ServiceTokenFuture submit(Callable<ServiceTokenResult> callable) {
        Task task = new Task(callable);
        EXECUTOR.execute(task);
        return task;
    }

    private static class Task extends FutureTask<ServiceTokenResult> implements ServiceTokenFuture {
        Task(Callable<ServiceTokenResult> callable) {
            super(callable);
        }
    }
}
