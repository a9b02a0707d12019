// Replacement for the push service's registration result (outside code).
package com.xiaomi.protocol.message;

/**
 * Replacement for the push service's registration result: the package, its regId and regSecret,
 * the error code (0 = ok) and the reason.
 */
public class RegistrationResult {
    private final String packageName;
    public String regId;
    public String regSecret;
    public String reason;
    public long errorCode;

    public RegistrationResult(String packageName, long errorCode, String regId, String regSecret, String reason) {
        this.packageName = packageName;
        this.errorCode = errorCode;
        this.regId = regId;
        this.regSecret = regSecret;
        this.reason = reason;
    }

    public String getPackageName() {
        return packageName;
    }

    public long getErrorCode() {
        return errorCode;
    }
}
