// Replacement for the push service's unregistration result (outside code).
package com.xiaomi.protocol.message;

/**
 * Replacement for the push service's unregistration result: the package, the error code and the
 * reason.
 */
public class UnregistrationResult {
    private final String packageName;
    public long errorCode;
    public String reason;

    public UnregistrationResult(String packageName, long errorCode, String reason) {
        this.packageName = packageName;
        this.errorCode = errorCode;
        this.reason = reason;
    }

    public String getPackageName() {
        return packageName;
    }
}
