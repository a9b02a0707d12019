/*
 * Checked exception with a fixed message signalling that a verification code is needed, carrying
 * the AccountInfo, verify URL and verify token a caller needs to continue. The one-argument form
 * sets only the token, so getAccountInfo() and getVerifyUrl() then return null.
 */
package com.xiaomi.passport.exception;

import com.xiaomi.passport.account.AccountInfo;

public class VerificationRequiredException extends Exception {
    private static final long serialVersionUID = 1L;
    private final AccountInfo accountInfo;
    private final String verifyToken;
    private final String verifyUrl;

    public VerificationRequiredException(String verifyToken) {
        this(null, null, verifyToken);
    }

    public VerificationRequiredException(AccountInfo accountInfo, String verifyUrl, String verifyToken) {
        super("Need verification code");
        this.accountInfo = accountInfo;
        this.verifyUrl = verifyUrl;
        this.verifyToken = verifyToken;
    }

    public AccountInfo getAccountInfo() {
        return this.accountInfo;
    }

    public String getVerifyUrl() {
        return this.verifyUrl;
    }

    public String getVerifyToken() {
        return this.verifyToken;
    }
}
