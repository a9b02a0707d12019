/*
 * Checked exception for general failures; the no-argument form has a null message.
 */
package com.xiaomi.passport.exception;

public class GeneralException extends Exception {
    private static final long serialVersionUID = 7115909744658066787L;

    public GeneralException() {}

    public GeneralException(String msg) {
        super(msg);
    }
}
