package com.xiaomi.passport.exception;

/**
 * Thrown for an I/O failure.
 */
public class IoFailureException extends Exception {
    public IoFailureException(String arg0) {
        super(arg0);
    }
}
