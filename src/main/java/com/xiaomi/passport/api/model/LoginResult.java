/*
 * Holds the tokens and identifiers a login returns as thirteen immutable strings, and can be
 * passed as a Parcelable. The Builder fills a 13-slot array by fixed index, and build hands a copy
 * of it to the private constructor. writeToParcel writes values() as one string array, and CREATOR
 * feeds that array back to the same constructor. Because of this, the slot order used by the
 * constructor, values() and the Builder setters must stay identical.
 */
package com.xiaomi.passport.api.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What a login gives: the pass token, and for a service id the service token with its security.
 */
public class LoginResult implements Parcelable {
    private final String userId;
    private final String serviceId;
    private final String passToken;
    private final String encryptedUserId;
    private final String serviceToken;
    private final String security;
    private final String psecurity;
    private final String slh;
    private final String ph;
    private final String rePassToken;
    private final String autoLoginUrl;
    private final String accountName;
    private final String passTokenHash;

    /**
     * Reads slots by fixed index, so the array needs at least 13 entries or an
     * ArrayIndexOutOfBoundsException is thrown; slot 10 becomes the value getStsUrl returns.
     */
    private LoginResult(String[] v) {
        userId = v[0];
        serviceId = v[1];
        passToken = v[2];
        encryptedUserId = v[3];
        serviceToken = v[4];
        security = v[5];
        psecurity = v[6];
        slh = v[7];
        ph = v[8];
        rePassToken = v[9];
        autoLoginUrl = v[10];
        accountName = v[11];
        passTokenHash = v[12];
    }

    /**
     * Must list the fields in the constructor's slot order, because the parcel holds only this
     * array and createFromParcel rebuilds from positions alone.
     */
    private String[] values() {
        return new String[]{userId, serviceId, passToken, encryptedUserId, serviceToken, security, psecurity, slh,
                ph, rePassToken, autoLoginUrl, accountName, passTokenHash};
    }

    public String getUserId() {
        return userId;
    }

    public String getServiceId() {
        return serviceId;
    }

    public String getServiceToken() {
        return serviceToken;
    }

    public String getSecurity() {
        return security;
    }

    public String getSlh() {
        return slh;
    }

    public String getPh() {
        return ph;
    }

    public String getEncryptedUserId() {
        return encryptedUserId;
    }

    public String getPassToken() {
        return passToken;
    }

    public String getPassTokenHash() {
        return passTokenHash;
    }

    public String getStsUrl() {
        return autoLoginUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the whole object as one string array; null fields travel as null entries.
        dest.writeStringArray(values());
    }

    public static final Creator<LoginResult> CREATOR = new Creator<LoginResult>() {
        @Override
        public LoginResult createFromParcel(Parcel in) {
            // Rebuilds through the same positional constructor, so the result matches the object
            // that was written as long as both sides use this class's slot order.
            return new LoginResult(in.createStringArray());
        }

        @Override
        public LoginResult[] newArray(int size) {
            return new LoginResult[size];
        }
    };

    public static class Builder {
        /**
         * Slots left unset stay null in the built result.
         */
        private final String[] v = new String[13];

        /**
         * Returns the builder itself so setter calls can be chained.
         */
        private Builder set(int i, String value) {
            v[i] = value;
            return this;
        }

        public Builder setUserId(String userId) {
            return set(0, userId);
        }

        public Builder setServiceId(String serviceId) {
            return set(1, serviceId);
        }

        public Builder setPassToken(String passToken) {
            return set(2, passToken);
        }

        public Builder setEncryptedUserId(String encryptedUserId) {
            return set(3, encryptedUserId);
        }

        public Builder setServiceToken(String serviceToken) {
            return set(4, serviceToken);
        }

        public Builder setSecurity(String security) {
            return set(5, security);
        }

        public Builder setPsecurity(String psecurity) {
            return set(6, psecurity);
        }

        public Builder setSlh(String slh) {
            return set(7, slh);
        }

        public Builder setPh(String ph) {
            return set(8, ph);
        }

        public Builder setRePassToken(String rePassToken) {
            return set(9, rePassToken);
        }

        public Builder setAutoLoginUrl(String autoLoginUrl) {
            return set(10, autoLoginUrl);
        }

        public Builder setAccountName(String accountName) {
            return set(11, accountName);
        }

        public LoginResult build() {
            // Copies the array so later setter calls on this builder don't change a LoginResult
            // that was already built; the builder can be reused after build.
            return new LoginResult(v.clone());
        }
    }
}
