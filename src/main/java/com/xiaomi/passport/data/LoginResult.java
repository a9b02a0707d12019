/*
 * Reports the outcome of a login task to the screen as an error code together with whatever the
 * next step needs: the login data, a captcha URL, step-2 data, a step-1 token or a notification
 * URL. The three shorter constructors each delegate to the next longer one, filling the missing
 * trailing arguments with null, so every path ends in the nine-argument constructor. The object is
 * immutable once built.
 */
package com.xiaomi.passport.data;

import com.xiaomi.passport.account.AccountInfo;

/**
 * The outcome of a login task for the screen: the login data on success (error -1), else an error
 * code (1 password, 2 network, 3 server, 4 denied, 5 captcha, 6 step 2, 7 user, 8 notification,
 * 9 device id, 10 SSL) with what the next step needs.
 */
public class LoginResult {
    /**
     * Uses the api model type under its full name, because this class's own simple name is also
     * LoginResult.
     */
    private final com.xiaomi.passport.api.model.LoginResult mAccountInfo;
    private final int mError;
    private final String mCaptchaUrl;
    private final AccountInfo mMetaLoginDataStep2;
    private final String mStep1Token;
    private final String mNotificationUrl;

    /**
     * Covers the plain success or error case; captcha URL, step-2 data, step-1 token and
     * notification URL all end up null.
     */
    public LoginResult(com.xiaomi.passport.api.model.LoginResult accountInfo, int error) {
        this(accountInfo, error, null, null, null);
    }

    public LoginResult(com.xiaomi.passport.api.model.LoginResult accountInfo, int error, String serviceId,
                       String userId, String extra) {
        this(accountInfo, error, serviceId, userId, extra, null, null, null);
    }

    /**
     * Leaves only the notification URL null.
     */
    public LoginResult(com.xiaomi.passport.api.model.LoginResult accountInfo, int error, String serviceId,
                       String userId, String extra, String captchaUrl, AccountInfo metaLoginData,
                       String step1Token) {
        this(accountInfo, error, serviceId, userId, extra, captchaUrl, metaLoginData, step1Token, null);
    }

    /**
     * Stores six of its nine arguments; serviceId, userId and extra have no field here.
     */
    public LoginResult(com.xiaomi.passport.api.model.LoginResult accountInfo, int error, String serviceId,
                       String userId, String extra, String captchaUrl, AccountInfo metaLoginData,
                       String step1Token, String notificationUrl) {
        mAccountInfo = accountInfo;
        mError = error;
        mCaptchaUrl = captchaUrl;
        mMetaLoginDataStep2 = metaLoginData;
        mStep1Token = step1Token;
        mNotificationUrl = notificationUrl;
    }

    public com.xiaomi.passport.api.model.LoginResult getAccountInfo() {
        return mAccountInfo;
    }

    public int getError() {
        return mError;
    }

    public String getCaptchaUrl() {
        return mCaptchaUrl;
    }

    public AccountInfo getMetaLoginDataStep2() {
        return mMetaLoginDataStep2;
    }

    public String getStep1Token() {
        return mStep1Token;
    }

    public String getNotificationUrl() {
        return mNotificationUrl;
    }
}
