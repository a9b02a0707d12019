/*
 * Static helpers the screens use for logins and registrations against the passport server and for
 * the device's account of the type in ACCOUNT_TYPE. Most login helpers add the hashed device id
 * and forward to a single PassportApi call, so their exceptions are that call's; getDeviceId
 * throws ResponseException before any request when no id is available. The first account of the
 * type is the one read, written and checked, and addOrUpdateAccountManager stores a login result
 * into it. Other helpers download the avatar, start an auto-login, build AccountManager responses
 * and vet web sign-on urls and token types.
 */
package com.xiaomi.passport.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.xiaomi.accountsdk.account.data.EncryptedPassword;
import com.xiaomi.passport.account.AccountInfo;
import com.xiaomi.passport.accountmanager.MiAccountManager;
import com.xiaomi.passport.api.PassportApi;
import com.xiaomi.passport.api.model.LoginResult;
import com.xiaomi.passport.api.model.RegPhoneInfo;
import com.xiaomi.passport.exception.AccountException;
import com.xiaomi.passport.exception.CaptchaRequiredException;
import com.xiaomi.passport.exception.ErrorResultException;
import com.xiaomi.passport.exception.ParamException;
import com.xiaomi.passport.exception.PasswordRequiredException;
import com.xiaomi.passport.exception.ResponseException;
import com.xiaomi.passport.exception.TicketException;
import com.xiaomi.passport.exception.UserNotFoundException;
import com.xiaomi.passport.exception.UserRestrictedException;
import com.xiaomi.passport.exception.VerificationRequiredException;
import com.xiaomi.passport.http.AccessDeniedException;
import com.xiaomi.passport.http.ExpiredTokenException;
import com.xiaomi.passport.http.PassportHttp;
import com.xiaomi.passport.http.ResponseContent;
import com.xiaomi.passport.http.ServerException;
import com.xiaomi.passport.ui.LoginActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The account jobs of the screens: logins and registrations against the passport server, and the
 * single com.xiaomi account in AccountManager.
 */
public class AccountHelper {
    /**
     * Account type of every account this class adds, looks up and reports.
     */
    private static final String ACCOUNT_TYPE = "com.xiaomi";
    /**
     * Auth token types beginning with this prefix request web sign-on.
     */
    private static final String WEB_SSO_PREFIX = "weblogin:";

    /**
     * Overload without needProcessNotification; unlike the other overload it does not declare
     * ErrorResultException.
     */
    public static LoginResult getServiceTokenByPassword(String userId, String password, String captCode, String ick,
                                                        String serviceId)
            throws IOException, ResponseException, ServerException, PasswordRequiredException,
            AccessDeniedException, ExpiredTokenException, VerificationRequiredException, CaptchaRequiredException,
            UserNotFoundException {
        return PassportApi.loginWithPassword(userId, serviceId, getDeviceId(), password, captCode, ick, null);
    }

    public static LoginResult getServiceTokenByPassword(String userId, String password, String captCode, String ick,
                                                        String serviceId, boolean needProcessNotification)
            throws IOException, ResponseException, ServerException, PasswordRequiredException,
            AccessDeniedException, ExpiredTokenException, VerificationRequiredException, CaptchaRequiredException,
            UserNotFoundException, ErrorResultException {
        return PassportApi.loginWithPassword(userId, serviceId, getDeviceId(), password, captCode, ick, null,
                needProcessNotification);
    }

    /**
     * Logs in with a stored pass token instead of a password.
     */
    public static LoginResult getServiceTokenByPassToken(String userId, String passToken, String serviceId)
            throws IOException, ResponseException, ServerException, PasswordRequiredException,
            AccessDeniedException, ExpiredTokenException, UserNotFoundException, ErrorResultException {
        return PassportApi.loginWithServiceUrlDefault(userId, serviceId, getDeviceId(), passToken);
    }

    /**
     * The login behind a web url: its auto-login url is given as the service token.
     */
    public static LoginResult getServiceTokenByPassToken(String userId, String passToken, String serviceId,
                                                         String url)
            throws IOException, ResponseException, ServerException, PasswordRequiredException,
            AccessDeniedException, ExpiredTokenException, UserNotFoundException, ErrorResultException {
        // The rebuilt result keeps only the user id and pass token and puts the sts url in the
        // service-token slot; the scan-code screen only checks the result for null.
        LoginResult result = PassportApi.loginWithUrlUntrusted(userId, serviceId, getDeviceId(), passToken, url);
        return new LoginResult.Builder().setUserId(result.getUserId()).setPassToken(result.getPassToken())
                .setServiceToken(result.getStsUrl()).build();
    }

    public static LoginResult getServiceTokenByStep2(String userId, String step1Token, AccountInfo metaLoginData,
                                                     boolean trustDevice, String step2Code, String serviceId)
            throws IOException, ResponseException, ServerException, AccessDeniedException, ExpiredTokenException,
            VerificationRequiredException {
        // Second step of a two-step login: the first step's token and account metadata go with the
        // code the user entered, and trustDevice is passed through.
        return PassportApi.loginWithSignature(userId, serviceId, getDeviceId(), step2Code, metaLoginData,
                trustDevice, step1Token);
    }

    public static LoginResult getStsUrlByPassword(String userId, String password, String serviceId,
                                                  String captCode, String ick)
            throws IOException, ResponseException, ServerException, PasswordRequiredException,
            AccessDeniedException, ExpiredTokenException, VerificationRequiredException, CaptchaRequiredException,
            UserNotFoundException, ErrorResultException {
        // Unlike getServiceTokenByPassword, the returned result carries an sts url for the
        // service.
        return PassportApi.loginWithPasswordAndEnv(userId, password, serviceId, getDeviceId(), captCode, ick, null);
    }

    public static LoginResult getStsUrlByStep2(String userId, String step2Code, AccountInfo metaLoginData,
                                               boolean trustDevice, String step1Token, String serviceId)
            throws IOException, ResponseException, ServerException, AccessDeniedException, ExpiredTokenException,
            VerificationRequiredException {
        // Parameter order differs from getServiceTokenByStep2: here step2Code comes second and
        // step1Token fifth, though both are forwarded in the same PassportApi order.
        return PassportApi.loginWithSignatureTrusted(userId, serviceId, getDeviceId(), step2Code, metaLoginData,
                trustDevice, step1Token);
    }

    public static LoginResult getStsUrlByPassToken(String userId, String passToken, String serviceId)
            throws IOException, ResponseException, ServerException, PasswordRequiredException,
            AccessDeniedException, ExpiredTokenException, UserNotFoundException, ErrorResultException {
        return PassportApi.loginWithServiceTrusted(userId, serviceId, getDeviceId(), passToken);
    }

    /**
     * Keeps the login in the one com.xiaomi account: the user id as name, "passToken,security" as
     * password, and "serviceToken,security" as the auth token of the service id.
     */
    public static void addOrUpdateAccountManager(Context context, LoginResult token) {
        // The user id names the account, so a null result or one without a user id stores nothing.
        if (token == null || TextUtils.isEmpty(token.getUserId())) {
            return;
        }
        MiAccountManager am = MiAccountManager.get(context);
        // This is the value ScanCodeLoginFragment parses back to recover the pass token.
        String password = EncryptedPassword.create(token.getPassToken(), token.getSecurity()).build();
        // Only one account of the type is used: if any exists, its password is replaced even when
        // its name differs from this user id.
        Account account = getXiaomiAccount(context);
        if (account == null) {
            account = new Account(token.getUserId(), ACCOUNT_TYPE);
            AccountManager.get(context).addAccountExplicitly(account, password, null);
        } else {
            am.setPassword(account, password);
        }
        // The service token and the extras saved after it are written only when both the token and
        // the service id are present; the auth token is keyed by the service id, for example a
        // service id "s" stores its token under token type "s".
        if (!TextUtils.isEmpty(token.getServiceToken()) && !TextUtils.isEmpty(token.getServiceId())) {
            am.setAuthToken(account, token.getServiceId(),
                    EncryptedPassword.create(token.getServiceToken(), token.getSecurity()).build());
            AuthenticatorUtil.saveSlhPhInAM(am, account, token);
        }
        // An existing encrypted user id is left unchanged when the result has none.
        if (!TextUtils.isEmpty(token.getEncryptedUserId())) {
            am.setUserData(account, "encrypted_user_id", token.getEncryptedUserId());
        }
    }

    public static String regByEmail(String email, String password, String captCode, String ick)
            throws IOException, ServerException, CaptchaRequiredException {
        // Registrations are forwarded without a device id.
        return PassportApi.registerByEmail(email, password, captCode, ick);
    }

    public static String regByPhoneWithToken(String phone, String password, String ticketToken, String region)
            throws IOException, ServerException, AccountException, AccessDeniedException, ExpiredTokenException,
            ParamException {
        return PassportApi.registerByPhoneTicketToken(phone, password, ticketToken, region);
    }

    public static RegPhoneInfo checkRegisterPhone(String phone, String ticket, String simId)
            throws IOException, AccessDeniedException, ExpiredTokenException, ServerException, TicketException,
            ResponseException, UserRestrictedException {
        // Unlike the registrations, this check sends the device id, so it can also fail with
        // ResponseException when none is available.
        return PassportApi.verifyRegisterPhone(phone, ticket, simId, getDeviceId());
    }

    /**
     * Keeps the user's portrait where {@link SysHelper#getAvatarBitmap} reads it.
     */
    public static void downloadAvatarImage(Activity activity, String userId, String url)
            throws IOException, AccessDeniedException, ExpiredTokenException {
        ResponseContent.StreamContent content = PassportHttp.fetchStream(url, null, null);
        // A null answer becomes IOException, so callers handle a single kind of failure.
        if (content == null) {
            throw new IOException("no avatar from " + url);
        }
        try {
            InputStream in = content.getStream();
            // Replaces any file already at this user's avatar path.
            OutputStream out = new FileOutputStream(SysHelper.getAvatarFile(activity, userId));
            try {
                byte[] buf = new byte[4096];
                int n;
                // read returns -1 at the end of the stream, which stops the loop; a non-empty
                // buffer never gets 0 from a blocking stream.
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
            } finally {
                // The file is closed first and the response stream after it, each in its own
                // finally, so a failed read or write still releases both.
                out.close();
            }
        } finally {
            content.closeStream();
        }
    }

    /**
     * Opens the login screen that logs in at once with the given name and password.
     */
    public static void navigateToAutoLogin(Activity activity, String userId, String password, String packageName) {
        Intent intent = new Intent(activity, LoginActivity.class);
        // These extra keys must match the ones LoginActivity reads to start its automatic login.
        intent.putExtra("extra_auto_login", true);
        intent.putExtra("extra_auto_login_name", userId);
        intent.putExtra("extra_auto_login_pwd", password);
        intent.putExtra("androidPackageName", packageName);
        activity.startActivity(intent);
    }

    /**
     * What a waiting AccountManager caller gets: the account and auth token on RESULT_OK, a
     * cancel error otherwise.
     */
    public static Bundle getAccountAuthenticatorResponseResult(int resultCode, String userId, String authToken) {
        Bundle result = new Bundle();
        // On RESULT_OK with a null user id only KEY_BOOLEAN_RESULT is set; every other result
        // code, RESULT_FIRST_USER included, is reported as a cancel.
        if (resultCode == Activity.RESULT_OK) {
            if (userId != null) {
                result.putString(AccountManager.KEY_ACCOUNT_NAME, userId);
                result.putString(AccountManager.KEY_ACCOUNT_TYPE, ACCOUNT_TYPE);
                // A null authToken is stored as given.
                result.putString(AccountManager.KEY_AUTHTOKEN, authToken);
            }
            result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, true);
        } else {
            result.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_CANCELED);
            result.putString(AccountManager.KEY_ERROR_MESSAGE, "canceled");
        }
        return result;
    }

    public static Account getXiaomiAccount(Context context) {
        Account[] accounts = AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE);
        // The first account returned is the one used; with none on the device the result is null.
        return accounts.length > 0 ? accounts[0] : null;
    }

    /**
     * Web sign-on goes only to https pages of the passport's own domain.
     */
    public static boolean isTrustedWebSsoUrl(String url) {
        // A null or empty url is rejected before parsing.
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        return "https".equals(uri.getScheme()) && host != null
                && (host.equals("passport.example") || host.endsWith(".passport.example"));
    }

    public static boolean isWebSsoAuthTokenType(String authTokenType) {
        // Any string starting with the prefix counts; null does not.
        return authTokenType != null && authTokenType.startsWith(WEB_SSO_PREFIX);
    }

    /**
     * The account may have been removed while its token was being fetched.
     */
    public static boolean checkAccountAvailable(Context context) {
        // True when any account of the type exists, not necessarily the one whose token was
        // fetched.
        return getXiaomiAccount(context) != null;
    }

    private static String getDeviceId() throws ResponseException {
        // The NoThrow variant gives null instead of throwing; that null becomes ResponseException
        // so no request goes out without a device id.
        String deviceId = new HashedDeviceIdUtil().getHashedDeviceIdNoThrow();
        if (deviceId == null) {
            throw new ResponseException("no device id");
        }
        return deviceId;
    }
}
