/*
 * Checked exception for an error result, carrying a string code, a message and optional
 * PassportResults.ErrorInfo detail. The message goes into its own field and is not passed to the
 * superclass, so getMessage() returns null and callers must read getErrorMessage(). The
 * two-argument form leaves the detail null.
 */
package com.xiaomi.passport.exception;

import com.xiaomi.sdk.request.PassportResults;

public class ErrorResultException extends Exception {

    private static final long serialVersionUID = 1L;
    private final String errorCode;
    private final PassportResults.ErrorInfo errorDetail;
    private final String errorMessage;

    public ErrorResultException(String message, String errorCode) {
        this(message, errorCode, null);
    }

    public ErrorResultException(String message, String errorCode, PassportResults.ErrorInfo errorDetail) {
        this.errorMessage = message;
        this.errorCode = errorCode;
        this.errorDetail = errorDetail;
    }

    public String getErrorCode() {
        return this.errorCode;
    }

    public String getErrorMessage() {
        return this.errorMessage;
    }

    public PassportResults.ErrorInfo getErrorDetail() {
        return this.errorDetail;
    }
}
