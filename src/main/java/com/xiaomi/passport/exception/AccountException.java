/*
 * Checked exception for account errors, carrying only a message string.
 */
package com.xiaomi.passport.exception;

public class AccountException extends Exception {
    public AccountException(String message) {
        super(message);
    }
}
