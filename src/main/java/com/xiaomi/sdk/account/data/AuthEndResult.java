/*
 * Carries the outcome of an identity page as four strings that can be passed through a Parcel.
 * Instances come only from the Builder or from CREATOR, because the constructor is private. The
 * Builder leaves any field it was not given as null.
 */
package com.xiaomi.sdk.account.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What an identity page ends with: the user, a service token and its security pair.
 */
public class AuthEndResult implements Parcelable {
    public final String userId;
    public final String serviceToken;
    public final String passportSecurityPh;
    public final String passportSecuritySlh;

    private AuthEndResult(String userId, String serviceToken, String ph, String slh) {
        this.userId = userId;
        this.serviceToken = serviceToken;
        this.passportSecurityPh = ph;
        this.passportSecuritySlh = slh;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userId);
        dest.writeString(serviceToken);
        dest.writeString(passportSecurityPh);
        dest.writeString(passportSecuritySlh);
    }

    public static final Creator<AuthEndResult> CREATOR = new Creator<AuthEndResult>() {
        @Override
        public AuthEndResult createFromParcel(Parcel in) {
            // Java evaluates the four readString calls left to right, which lines them up with the
            // constructor's userId, serviceToken, ph, slh order.
            return new AuthEndResult(in.readString(), in.readString(), in.readString(), in.readString());
        }

        @Override
        public AuthEndResult[] newArray(int size) {
            return new AuthEndResult[size];
        }
    };

    /**
     * Setters can be called in any order and more than once, and the last value wins. build can be
     * called repeatedly to get separate results.
     */
    public static class Builder {
        private String userId;
        private String serviceToken;
        private String ph;
        private String slh;

        public Builder withUserId(String userId) {
            this.userId = userId;
            return this;
        }

        public Builder withServiceToken(String serviceToken) {
            this.serviceToken = serviceToken;
            return this;
        }

        public Builder withPassportSecurityPh(String ph) {
            this.ph = ph;
            return this;
        }

        public Builder withPassportSecuritySlh(String slh) {
            this.slh = slh;
            return this;
        }

        public AuthEndResult build() {
            return new AuthEndResult(userId, serviceToken, ph, slh);
        }
    }
}
