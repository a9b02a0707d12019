/*
 * Checked timeout exception carrying a message; it extends Exception, not
 * java.util.concurrent.TimeoutException.
 */
package com.xiaomi.passport.exception;

public class TimeoutException2 extends Exception {
    private static final long serialVersionUID = 1L;

    public TimeoutException2(String message) {
        super(message);
    }
}
