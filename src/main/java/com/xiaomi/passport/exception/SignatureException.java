/*
 * Checked exception for signature errors, carrying only a message string.
 */
package com.xiaomi.passport.exception;

public class SignatureException extends Exception {
    public SignatureException(String message) {
        super(message);
    }
}
