/*
 * Checked exception for response errors, carrying only a message string.
 */
package com.xiaomi.passport.exception;

public class ResponseException extends Exception {
    public ResponseException(String message) {
        super(message);
    }
}
