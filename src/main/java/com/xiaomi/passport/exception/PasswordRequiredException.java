/*
 * Checked exception signalling that a password is needed. The two-argument form uses a fixed
 * message and keeps the AccountInfo and reason; the one-argument form puts the reason into the
 * message instead, so getReason() and getAccountInfo() then both return null.
 */
package com.xiaomi.passport.exception;

import com.xiaomi.passport.account.AccountInfo;

public class PasswordRequiredException extends Exception {
    private static final long serialVersionUID = 1L;
    private final AccountInfo accountInfo;
    private final String reason;

    public PasswordRequiredException(AccountInfo accountInfo, String reason) {
        super("No password or need password");
        this.accountInfo = accountInfo;
        this.reason = reason;
    }

    public PasswordRequiredException(String reason) {
        super(reason);
        this.reason = null;
        this.accountInfo = null;
    }

    public AccountInfo getAccountInfo() {
        return this.accountInfo;
    }

    public String getReason() {
        return this.reason;
    }
}
