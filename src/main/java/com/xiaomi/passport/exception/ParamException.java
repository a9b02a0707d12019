/*
 * Checked exception for bad parameters, carrying only a message string.
 */
package com.xiaomi.passport.exception;

public class ParamException extends Exception {
    public ParamException(String message) {
        super(message);
    }
}
