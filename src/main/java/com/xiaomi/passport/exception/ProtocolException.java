/*
 * Checked exception for protocol errors, carrying only a message string.
 */
package com.xiaomi.passport.exception;

public class ProtocolException extends Exception {
    public ProtocolException(String message) {
        super(message);
    }
}
