/*
 * Packs a login outcome into an immutable Parcelable that is built only through its Builder, which
 * requires the user and service ids and leaves everything else optional. writeToParcel and CREATOR
 * share one field order. The two nested Parcelables, a passport-model result held in serviceToken
 * and an AccountInfo, are read back with this class's class loader. The serviceToken field's type
 * has the same simple name as this class, so it is written fully qualified.
 */
package com.xiaomi.sdk.account.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.xiaomi.passport.account.AccountInfo;

/**
 * The UI-controller service's answer to a login: a code (0 ok, else what went wrong) and the data
 * that goes with it.
 */
public class LoginResult implements Parcelable {
    public final String userId;
    public final String serviceId;
    public final int code;
    public final com.xiaomi.passport.api.model.LoginResult serviceToken;
    public final String captchaUrl;
    public final AccountInfo accountInfo;
    public final String verifyUrl;
    public final String errorCode;
    public final String reason;

    /**
     * Copies every Builder field once, so later changes to the Builder do not reach a result that
     * is already built.
     */
    private LoginResult(Builder b) {
        userId = b.userId;
        serviceId = b.serviceId;
        code = b.code;
        serviceToken = b.serviceToken;
        captchaUrl = b.captchaUrl;
        accountInfo = b.accountInfo;
        verifyUrl = b.verifyUrl;
        errorCode = b.errorCode;
        reason = b.reason;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order is userId, serviceId, code, serviceToken, captchaUrl, accountInfo, verifyUrl,
     * errorCode, reason. createFromParcel must read in exactly that sequence, or every later field
     * shifts. writeParcelable also records the value's class name and writes a marker for null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userId);
        dest.writeString(serviceId);
        dest.writeInt(code);
        dest.writeParcelable(serviceToken, flags);
        dest.writeString(captchaUrl);
        dest.writeParcelable(accountInfo, flags);
        dest.writeString(verifyUrl);
        dest.writeString(errorCode);
        dest.writeString(reason);
    }

    public static final Creator<LoginResult> CREATOR = new Creator<LoginResult>() {
        @Override
        public LoginResult createFromParcel(Parcel in) {
            // readParcelable needs a loader that can find the passport-model and AccountInfo
            // classes; this class's loader is used for both.
            ClassLoader cl = LoginResult.class.getClassLoader();
            // The first two strings go to the Builder constructor and the int becomes code,
            // matching the first three writes.
            Builder b = new Builder(in.readString(), in.readString()).withCode(in.readInt());
            b.withServiceToken((com.xiaomi.passport.api.model.LoginResult) in.readParcelable(cl));
            // The rest of the chain reads captchaUrl, accountInfo, verifyUrl, errorCode and
            // reason. Calls in a chain run left to right, so the reads follow the write order.
            return b.withCaptchaUrl(in.readString()).withAccountInfo((AccountInfo) in.readParcelable(cl))
                    .withVerifyUrl(in.readString()).withErrorCode(in.readString()).withReason(in.readString())
                    .build();
        }

        @Override
        public LoginResult[] newArray(int size) {
            return new LoginResult[size];
        }
    };

    public static class Builder {
        private final String userId;
        private final String serviceId;
        /**
         * Left at 0 when withCode is never called.
         */
        private int code;
        private com.xiaomi.passport.api.model.LoginResult serviceToken;
        private String captchaUrl;
        private AccountInfo accountInfo;
        private String verifyUrl;
        private String errorCode;
        private String reason;

        /**
         * The two ids are fixed here; all other fields default to null.
         */
        public Builder(String userId, String serviceId) {
            this.userId = userId;
            this.serviceId = serviceId;
        }

        public Builder withCode(int code) {
            this.code = code;
            return this;
        }

        public Builder withServiceToken(com.xiaomi.passport.api.model.LoginResult serviceToken) {
            this.serviceToken = serviceToken;
            return this;
        }

        public Builder withCaptchaUrl(String captchaUrl) {
            this.captchaUrl = captchaUrl;
            return this;
        }

        public Builder withAccountInfo(AccountInfo accountInfo) {
            this.accountInfo = accountInfo;
            return this;
        }

        public Builder withVerifyUrl(String verifyUrl) {
            this.verifyUrl = verifyUrl;
            return this;
        }

        public Builder withErrorCode(String errorCode) {
            this.errorCode = errorCode;
            return this;
        }

        public Builder withReason(String reason) {
            this.reason = reason;
            return this;
        }

        public LoginResult build() {
            return new LoginResult(this);
        }
    }
}
