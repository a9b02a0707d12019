/*
 * Checked exception for activation failures that may carry a numeric error code; only the
 * (Throwable, int) constructor sets it, and every other constructor leaves getErrorCode() at 0.
 */
package com.xiaomi.activate;

public class ActivateException extends Exception {
    private static final long serialVersionUID = 2174176413242643243L;
    private int errorCode;

    public ActivateException() {
        this.errorCode = 0;
    }

    public ActivateException(String message) {
        super(message);
        this.errorCode = 0;
    }

    public ActivateException(Throwable cause) {
        super(cause);
        this.errorCode = 0;
    }

    public ActivateException(Throwable cause, int errCode) {
        super(cause);
        this.errorCode = errCode;
    }

    public ActivateException(String message, Throwable cause) {
        super(message, cause);
        this.errorCode = 0;
    }

    public int getErrorCode() {
        return this.errorCode;
    }
}
