/*
 * Checked exception for I/O failures, carrying only a message string.
 */
package com.xiaomi.passport.exception;

public class IoFailureException extends Exception {
    public IoFailureException(String message) {
        super(message);
    }
}
