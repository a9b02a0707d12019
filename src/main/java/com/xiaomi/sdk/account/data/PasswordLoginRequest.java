/*
 * Holds a password login as an immutable Parcelable built through its Builder. The same string
 * order is used for writing and reading the parcel, and any Builder field left unset stays null.
 */
package com.xiaomi.sdk.account.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A password login handed from the login screen to the UI-controller service.
 */
public class PasswordLoginRequest implements Parcelable {
    public final String userId;
    public final String password;
    public final String captchaCode;
    public final String captchaKey;
    public final String serviceId;

    private PasswordLoginRequest(String userId, String password, String captchaCode, String captchaKey,
                                 String serviceId) {
        this.userId = userId;
        this.password = password;
        this.captchaCode = captchaCode;
        this.captchaKey = captchaKey;
        this.serviceId = serviceId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order is userId, password, captchaCode, captchaKey, serviceId. The reads in
     * createFromParcel follow the same order into the private constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userId);
        dest.writeString(password);
        dest.writeString(captchaCode);
        dest.writeString(captchaKey);
        dest.writeString(serviceId);
    }

    public static final Creator<PasswordLoginRequest> CREATOR = new Creator<PasswordLoginRequest>() {
        @Override
        public PasswordLoginRequest createFromParcel(Parcel in) {
            return new PasswordLoginRequest(in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString());
        }

        @Override
        public PasswordLoginRequest[] newArray(int size) {
            return new PasswordLoginRequest[size];
        }
    };

    /**
     * The Builder's names differ from the result's: setCaptCode fills captchaCode and setIck fills
     * captchaKey, as build shows.
     */
    public static class Builder {
        private String userId;
        private String password;
        private String captCode;
        private String ick;
        private String serviceId;

        public Builder setUserId(String userId) {
            this.userId = userId;
            return this;
        }

        public Builder setPassword(String password) {
            this.password = password;
            return this;
        }

        public Builder setCaptCode(String captCode) {
            this.captCode = captCode;
            return this;
        }

        public Builder setIck(String ick) {
            this.ick = ick;
            return this;
        }

        public Builder setServiceId(String serviceId) {
            this.serviceId = serviceId;
            return this;
        }

        /**
         * Passes fields by position, and all five are strings. Swapping two arguments here would
         * compile and silently swap those values in the result.
         */
        public PasswordLoginRequest build() {
            return new PasswordLoginRequest(userId, password, captCode, ick, serviceId);
        }
    }
}
