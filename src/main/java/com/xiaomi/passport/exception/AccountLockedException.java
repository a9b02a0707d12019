/*
 * Checked exception for a locked account; the description becomes its message.
 */
package com.xiaomi.passport.exception;

public class AccountLockedException extends Exception {
    public AccountLockedException(String desc) {
        super(desc);
    }
}
