/*
 * Checked exception for service errors, carrying only a message string.
 */
package com.xiaomi.passport.exception;

public class ServiceException extends Exception {
    public ServiceException(String message) {
        super(message);
    }
}
