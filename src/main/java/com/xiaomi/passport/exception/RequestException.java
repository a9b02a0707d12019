/*
 * Checked exception for request errors, carrying only a message string.
 */
package com.xiaomi.passport.exception;

public class RequestException extends Exception {
    public RequestException(String message) {
        super(message);
    }
}
