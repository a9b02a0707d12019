/*
 * Client side of the login service: interpretLoginResult turns a service answer into the passport
 * LoginResult or into the exception its code stands for, and two futures carry the login and
 * account-storing requests back to their callbacks. A login runs inside PasswordLoginFuture, so an
 * exception thrown there comes out of get() as an ExecutionException; interpretExecutionException
 * rethrows its cause as its own type for the callback to catch.
 */
package com.xiaomi.passport.uicontroller;

import android.os.RemoteException;

import com.xiaomi.passport.api.model.LoginResult;
import com.xiaomi.passport.exception.CaptchaRequiredException;
import com.xiaomi.passport.exception.ErrorResultException;
import com.xiaomi.passport.exception.PasswordRequiredException;
import com.xiaomi.passport.exception.ResponseException;
import com.xiaomi.passport.exception.UserNotFoundException;
import com.xiaomi.passport.exception.VerificationRequiredException;
import com.xiaomi.passport.http.AccessDeniedException;
import com.xiaomi.passport.http.ServerException;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import javax.net.ssl.SSLException;

/**
 * The screens' side of the UI-controller service: its answer codes become the login exceptions.
 */
public class MiPassportLoginFuture {

    /**
     * Turns the service's answer into the login data, or throws what its code stands for.
     */
    static LoginResult interpretLoginResult(com.xiaomi.sdk.account.data.LoginResult r) throws Exception {
        // Code 0 returns the token data; codes 1 to 12 each throw one exception carrying the
        // fields that case needs, and any other code throws RemoteException with the code in its
        // message. For example code 4 throws PasswordRequiredException with accountInfo and
        // reason.
        switch (r.code) {
            case 0:
                return r.serviceToken;
            case 1:
                throw new CaptchaRequiredException(r.captchaUrl);
            case 2:
                // Codes 2 and 11 both mean verification is required; code 11 carries only the user
                // id.
                throw new VerificationRequiredException(r.accountInfo, r.verifyUrl, r.userId);
            case 3:
                throw new ErrorResultException("need notification", r.errorCode);
            case 4:
                throw new PasswordRequiredException(r.accountInfo, r.reason);
            case 5:
                throw new IOException("network error");
            case 6:
                throw new ServerException("server error");
            case 7:
                throw new AccessDeniedException("access denied");
            case 8:
                throw new UserNotFoundException();
            case 9:
                throw new ResponseException("illegal device id");
            case 10:
                throw new SSLException("ssl error");
            case 11:
                throw new VerificationRequiredException(r.userId);
            case 12:
                throw new ServerException("no service token");
            default:
                throw new RemoteException("service failed with code " + r.code);
        }
    }

    public static class PasswordLoginFuture extends UIControllerFuture<LoginResult> {
        /**
         * May be null, in which case callCallback does nothing.
         */
        private final PasswordLoginUICallback mCallback;

        PasswordLoginFuture(Callable<LoginResult> callable, PasswordLoginUICallback callback) {
            super(callable);
            mCallback = callback;
        }

        /**
         * Run on the main thread by UIControllerFuture once the task is done and was not
         * cancelled.
         */
        @Override
        protected void callCallback() {
            if (mCallback != null) {
                mCallback.call(this);
            }
        }

        /**
         * For the callback after get() throws: the cause is rethrown as the first matching type in
         * the order below, and a cause outside these, such as a runtime exception from the call,
         * is wrapped in IllegalStateException.
         */
        public void interpretExecutionException(ExecutionException e) throws IOException,
                CaptchaRequiredException, UserNotFoundException, ServerException, AccessDeniedException,
                PasswordRequiredException, VerificationRequiredException, ErrorResultException, ResponseException,
                RemoteException {
            Throwable cause = e.getCause();
            // IOException is tested first, so the SSLException from code 10 leaves here as an
            // IOException, like the network error from code 5.
            if (cause instanceof IOException) {
                throw (IOException) cause;
            } else if (cause instanceof CaptchaRequiredException) {
                throw (CaptchaRequiredException) cause;
            } else if (cause instanceof UserNotFoundException) {
                throw (UserNotFoundException) cause;
            } else if (cause instanceof ServerException) {
                throw (ServerException) cause;
            } else if (cause instanceof AccessDeniedException) {
                throw (AccessDeniedException) cause;
            } else if (cause instanceof PasswordRequiredException) {
                throw (PasswordRequiredException) cause;
            } else if (cause instanceof VerificationRequiredException) {
                throw (VerificationRequiredException) cause;
            } else if (cause instanceof ErrorResultException) {
                throw (ErrorResultException) cause;
            } else if (cause instanceof ResponseException) {
                throw (ResponseException) cause;
            } else if (cause instanceof RemoteException) {
                throw (RemoteException) cause;
            }
            throw new IllegalStateException(cause);
        }
    }

    public static class AddOrUpdateAccountFuture extends UIControllerFuture<Void> {
        /**
         * May be null, in which case callCallback does nothing.
         */
        private final AddOrUpdateUICallback mCallback;

        AddOrUpdateAccountFuture(Callable<Void> callable, AddOrUpdateUICallback callback) {
            super(callable);
            mCallback = callback;
        }

        @Override
        protected void callCallback() {
            if (mCallback != null) {
                mCallback.call(this);
            }
        }
    }

    public abstract static class PasswordLoginUICallback {
        /**
         * Receives the finished future; the result or the failure is read through its get().
         */
        protected abstract void call(PasswordLoginFuture future);
    }

    public abstract static class AddOrUpdateUICallback {
        protected abstract void call(AddOrUpdateAccountFuture future);
    }
}
