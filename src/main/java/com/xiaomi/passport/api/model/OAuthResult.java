/*
 * Holds what an OAuth authorization produced: an access token with its lifetime, scope, type and
 * MAC key and algorithm, or an authorization code. Each value is written through its own setter.
 */
package com.xiaomi.passport.api.model;

/**
 * What an OAuth authorization gave: an access token with its parameters, or a code.
 */
public class OAuthResult {
    private String accessToken;
    /**
     * Stays 0 until setExpiresIn is called, because int fields default to zero.
     */
    private int expiresIn;
    private String scope;
    private String tokenType;
    private String macKey;
    private String macAlgorithm;
    private String code;

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setExpiresIn(int expiresIn) {
        this.expiresIn = expiresIn;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public void setTokenType(String tokenType) {
        this.tokenType = tokenType;
    }

    public void setMacKey(String macKey) {
        this.macKey = macKey;
    }

    public void setMacAlgorithm(String macAlgorithm) {
        this.macAlgorithm = macAlgorithm;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
