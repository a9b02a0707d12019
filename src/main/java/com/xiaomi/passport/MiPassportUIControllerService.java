/*
 * Exposes login steps to bound clients over a binder interface: each stub method calls a helper
 * that trades credentials (a password, a pass token, or a second-step code) for a service token
 * and folds the outcome into a LoginResult carrying a numeric code. Checked failures that a method
 * does not handle itself go through convertExceptionToErrorCode. Runtime failures return code 13
 * and are rethrown on a fresh thread by letCrashAsync. onCreate sets the application context
 * holder before any client can bind, and a caller-uid check guards the one method that writes to
 * the account manager.
 */
package com.xiaomi.passport;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;

import com.xiaomi.passport.api.AppContextHolder;
import com.xiaomi.sdk.account.data.AuthEndResult;
import com.xiaomi.sdk.account.data.LoginResult;
import com.xiaomi.sdk.account.data.NotificationLoginRequest;
import com.xiaomi.sdk.account.data.PasswordLoginRequest;
import com.xiaomi.sdk.account.data.Step2LoginRequest;
import com.xiaomi.passport.exception.CaptchaRequiredException;
import com.xiaomi.passport.exception.ErrorResultException;
import com.xiaomi.passport.exception.PasswordRequiredException;
import com.xiaomi.passport.exception.ResponseException;
import com.xiaomi.passport.exception.UserNotFoundException;
import com.xiaomi.passport.exception.VerificationRequiredException;
import com.xiaomi.passport.http.AccessDeniedException;
import com.xiaomi.passport.http.ExpiredTokenException;
import com.xiaomi.passport.http.PassportHttp;
import com.xiaomi.sdk.request.PassportResults;
import com.xiaomi.passport.http.ServerException;
import com.xiaomi.d.support.Logger;
import com.xiaomi.passport.uicontroller.IMiPassportUIControllerService;
import com.xiaomi.passport.utils.AccountHelper;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

import javax.net.ssl.SSLException;

public class MiPassportUIControllerService extends Service {
    private static final String TAG = "MiPassportUIControllerS";

    /**
     * A single stub instance is returned to every binding client, and its methods run on binder
     * threads, so calls from several clients may overlap; the stub keeps no per-call state in
     * fields.
     */
    private IMiPassportUIControllerService.Stub mStub = new IMiPassportUIControllerService.Stub() {
        @Override
        public LoginResult loginByPassword(
                final PasswordLoginRequest request) {
            // The builder is seeded with the request's user and service ids, so every return path,
            // success or failure, echoes them back.
            LoginResult.Builder resultBuilder = new LoginResult.Builder(request.userId, request.serviceId);

            int code;
            try {
                com.xiaomi.passport.api.model.LoginResult token = AccountHelper.getServiceTokenByPassword(request.userId, request.password,
                        request.captchaCode, request.captchaKey, request.serviceId, true);
                // Code 0 means a token was obtained; a null token without an exception is reported
                // as code 12.
                if (token != null) {
                    return resultBuilder.withServiceToken(token).withCode(0).build();
                } else {
                    code = 12;
                }
            } catch (CaptchaRequiredException e) {
                // Each recognized exception maps to its own code (captcha 1, second-step
                // verification 2, error result 3, password 4), and the builder carries the data
                // the client needs for the next step, such as the captcha or verify URL.
                Logger.w(TAG, "need Captcha", e);
                return resultBuilder.withCaptchaUrl(e.getCaptchaUrl()).withCode(1).build();
            } catch (VerificationRequiredException e) {
                Logger.w(TAG, "need steps2 login", e);
                return resultBuilder.withAccountInfo(e.getAccountInfo()).withVerifyUrl(e.getVerifyUrl())
                        .withCode(2).build();
            } catch (ErrorResultException e) {
                Logger.w(TAG, "need notification", e);
                return resultBuilder.withErrorCode(e.getErrorCode()).withCode(3)
                        .build();
            } catch (PasswordRequiredException e) {
                Logger.w(TAG, "wrong password", e);
                return resultBuilder.withAccountInfo(e.getAccountInfo()).withReason(e.getReason())
                        .withCode(4).build();
            } catch (RuntimeException e) {
                // RuntimeException must be caught before Exception, otherwise it would reach
                // convertExceptionToErrorCode, which throws for types it does not know; here the
                // caller still gets code 13 while the exception is rethrown elsewhere.
                letCrashAsync(e);
                Logger.w(TAG, "runtime exception", e);
                return resultBuilder.withCode(13).build();
            } catch (Exception e) {
                // Only checked exceptions reach this point; for example an SSLException yields
                // code 10 and a plain IOException yields code 5.
                code = convertExceptionToErrorCode(e);
            }

            return resultBuilder.withCode(code).build();
        }

        @Override
        public LoginResult onNotificationLoginEnd(
                final NotificationLoginRequest request) {
            LoginResult.Builder resultBuilder = new LoginResult.Builder(request.userId, request.serviceId);

            int code;
            try {
                // Uses the same code scheme as loginByPassword, but with a pass token instead of a
                // password, and has no captcha or verification branch.
                com.xiaomi.passport.api.model.LoginResult token = AccountHelper.getServiceTokenByPassToken(request.userId, request.passToken,
                        request.serviceId);
                if (token != null) {
                    return resultBuilder.withServiceToken(token).withCode(0).build();
                } else {
                    code = 12;
                }
            } catch (ErrorResultException e) {
                Logger.w(TAG, "need notification", e);
                return resultBuilder.withErrorCode(e.getErrorCode()).withCode(3)
                        .build();
            } catch (PasswordRequiredException e) {
                return resultBuilder.withAccountInfo(e.getAccountInfo()).withReason(e.getReason())
                        .withCode(4).build();
            } catch (RuntimeException e) {
                letCrashAsync(e);
                Logger.w(TAG, "runtime exception", e);
                return resultBuilder.withCode(13).build();
            } catch (Exception e) {
                code = convertExceptionToErrorCode(e);
            }

            return resultBuilder.withCode(code).build();
        }

        @Override
        public LoginResult loginByStep2(Step2LoginRequest request) {
            LoginResult.Builder resultBuilder = new LoginResult.Builder(request.userId, request.serviceId);

            int code;
            try {
                com.xiaomi.passport.api.model.LoginResult token = AccountHelper.getServiceTokenByStep2(request.userId, request.step1Token,
                        request.metaLoginData, request.trustDevice, request.step2Code, request.serviceId);
                if (token != null) {
                    return resultBuilder.withServiceToken(token).withCode(0).build();
                } else {
                    code = 12;
                }
            } catch (VerificationRequiredException e) {
                // Here a verification failure means the step-2 code was rejected, so it maps to 11
                // rather than the 2 used by loginByPassword.
                Logger.w(TAG, "wrong step2 code", e);
                code = 11;
            } catch (RuntimeException e) {
                letCrashAsync(e);
                Logger.w(TAG, "runtime exception", e);
                return resultBuilder.withCode(13).build();
            } catch (Exception e) {
                code = convertExceptionToErrorCode(e);
            }

            return resultBuilder.withCode(code).build();
        }

        @Override
        public void addOrUpdateAccountManager(com.xiaomi.passport.api.model.LoginResult token) {
            // The identity check runs before any write; a refused caller gets a SecurityException
            // across the binder instead of a completed call.
            if (!isCallerAllowed()) {
                throw new SecurityException("no permission");
            }

            AccountHelper.addOrUpdateAccountManager(MiPassportUIControllerService.this, token);
        }

        // Only this app itself or the find-device app may write to the account manager.
        private boolean isCallerAllowed() {
            int callingUid = Binder.getCallingUid();
            if (callingUid == getApplicationInfo().uid) {
                return true;
            }

            // When several packages share a uid, getNameForUid can return the shared user name
            // rather than a package name, so the full package list for that uid is checked next.
            String pkgName = getPackageManager().getNameForUid(callingUid);
            if (TextUtils.equals(pkgName, "com.xiaomi.finddevice")) {
                return true;
            }

            // A null list means no packages are known for the uid, and the caller is refused.
            String[] pkgs = getPackageManager().getPackagesForUid(callingUid);
            return pkgs != null && Arrays.asList(pkgs).contains("com.xiaomi.finddevice");
        }

        @Override
        public AuthEndResult onNotificationAuthEnd(String url) {
            try {
                // A non-null result requires both a response and its parameter map; a key missing
                // from the map leaves that field null in the result.
                PassportResults.ErrorInfo info = PassportHttp.request(url, null, null, false);

                if (info != null) {
                    Map<String, String> params = info.getParams();
                    if (params != null) {
                        return new AuthEndResult.Builder()
                                .withUserId(params.get("userId"))
                                .withServiceToken(params.get("serviceToken"))
                                .withPassportSecurityPh(params.get("passportsecurity_ph"))
                                .withPassportSecuritySlh(params.get("passportsecurity_slh"))
                                .build();
                    }
                }

            } catch (RuntimeException e) {
                letCrashAsync(e);
                Logger.w(TAG, "runtime exception", e);
            } catch (IOException e) {
                Logger.w(TAG, "network error", e);
            } catch (AccessDeniedException e) {
                Logger.w(TAG, "access denied", e);
            } catch (ExpiredTokenException e) {
                Logger.w(TAG, "auth error", e);
            }

            // null is the only failure signal: it is returned when a caught exception occurs or
            // when there is no response or parameter map.
            return null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        // Service.onCreate runs before onBind, so the context holder is initialised before any
        // stub method can be invoked.
        AppContextHolder.init(getApplication());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mStub;
    }

    // Rethrows on a separate thread so the process crashes outside the binder call.
    private void letCrashAsync(final RuntimeException e) {
        // The thread is started but not joined, so the stub method returns its code at once while
        // the rethrow happens independently.
        new Thread() {
            @Override
            public void run() {
                throw e;
            }
        }.start();
    }

    /**
     * Checks run from most to least specific: SSLException is a subclass of IOException, so it
     * must come first or it would be reported as 5 instead of 10. ExpiredTokenException and
     * ServerException share code 6.
     */
    private int convertExceptionToErrorCode(Exception e) {
        int code;
        if (e instanceof SSLException) {
            code = 10;
            Logger.w(TAG, "system time or network error", e);
        } else if (e instanceof IOException) {
            code = 5;
            Logger.w(TAG, "network error", e);
        } else if (e instanceof ResponseException) {
            code = 9;
            Logger.w(TAG, "illegal deviceId", e);
        } else if (e instanceof UserNotFoundException) {
            code = 8;
            Logger.w(TAG, "invalid user name", e);
        } else if (e instanceof AccessDeniedException) {
            code = 7;
            Logger.w(TAG, "access denied", e);
        } else if (e instanceof ExpiredTokenException) {
            code = 6;
            Logger.w(TAG, "auth error", e);
        } else if (e instanceof ServerException) {
            code = 6;
            Logger.w(TAG, "invalid response", e);
        } else {
            // Other types get no code; an IllegalStateException built from the exception's cause
            // is thrown instead, and because this runs inside the caller's catch block it
            // propagates out of the calling stub method.
            Logger.w(TAG, "this exception should not happen", e);
            throw new IllegalStateException(e.getCause());
        }

        return code;
    }
}
