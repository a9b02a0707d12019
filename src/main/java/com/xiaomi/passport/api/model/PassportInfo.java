/*
 * Carries the immutable user id, service id, encrypted user id, service token and security string
 * that a signed account call needs. Each value is fixed at construction and read back through its
 * getter.
 */
package com.xiaomi.passport.api.model;

/**
 * The tokens a signed account call is made with.
 */
public class PassportInfo {
    private final String userId;
    private final String serviceId;
    private final String encryptedUserId;
    private final String serviceToken;
    private final String security;

    /**
     * All five arguments are Strings, so swapping two of them still compiles; keep the order
     * userId, serviceId, encryptedUserId, serviceToken, security.
     */
    public PassportInfo(String userId, String serviceId, String encryptedUserId, String serviceToken,
                        String security) {
        this.userId = userId;
        this.serviceId = serviceId;
        this.encryptedUserId = encryptedUserId;
        this.serviceToken = serviceToken;
        this.security = security;
    }

    public String getUserId() {
        return userId;
    }

    public String getServiceId() {
        return serviceId;
    }

    public String getEncryptedUserId() {
        return encryptedUserId;
    }

    public String getServiceToken() {
        return serviceToken;
    }

    public String getSecurity() {
        return security;
    }
}
