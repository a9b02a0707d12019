/*
 * Holds the three server-given login strings unchanged and parcels them, so they can travel with
 * the login flow between screens.
 */
package com.xiaomi.passport.account;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The login data the server hands out with a step-2 or wrong-credential reply and wants back with
 * the next step.
 */
public class AccountInfo implements Parcelable {
    public final String sign;
    public final String qs;
    public final String callback;

    public AccountInfo(String sign, String qs, String callback) {
        this.sign = sign;
        this.qs = qs;
        this.callback = callback;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written in field order sign, qs, callback; createFromParcel reads in that same order, so
        // the two must change together. Null strings survive the round trip.
        dest.writeString(sign);
        dest.writeString(qs);
        dest.writeString(callback);
    }

    public static final Creator<AccountInfo> CREATOR = new Creator<AccountInfo>() {
        @Override
        public AccountInfo createFromParcel(Parcel in) {
            return new AccountInfo(in.readString(), in.readString(), in.readString());
        }

        @Override
        public AccountInfo[] newArray(int size) {
            return new AccountInfo[size];
        }
    };
}
