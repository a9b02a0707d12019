/*
 * Carries a second-step login as a Parcelable: strings for the user, step-1 token, code and
 * service, an AccountInfo, and a trust flag, written and read in one order.
 */
package com.xiaomi.sdk.account.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.xiaomi.passport.account.AccountInfo;

/**
 * The second login step: the code the user typed, with the step-1 token and login data.
 */
public class Step2LoginRequest implements Parcelable {
    public final String userId;
    public final String step1Token;
    public final AccountInfo metaLoginData;
    public final boolean trustDevice;
    public final String step2Code;
    public final String serviceId;

    public Step2LoginRequest(String userId, String step1Token, AccountInfo metaLoginData, boolean trustDevice,
                             String step2Code, String serviceId) {
        this.userId = userId;
        this.step1Token = step1Token;
        this.metaLoginData = metaLoginData;
        this.trustDevice = trustDevice;
        this.step2Code = step2Code;
        this.serviceId = serviceId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userId);
        dest.writeString(step1Token);
        dest.writeParcelable(metaLoginData, flags);
        // The flag is written as an int, 1 for true and 0 for false. The reader treats any nonzero
        // int as true.
        dest.writeInt(trustDevice ? 1 : 0);
        dest.writeString(step2Code);
        dest.writeString(serviceId);
    }

    public static final Creator<Step2LoginRequest> CREATOR = new Creator<Step2LoginRequest>() {
        @Override
        public Step2LoginRequest createFromParcel(Parcel in) {
            // Reads follow the write order: two strings, the AccountInfo through its own class
            // loader, the int flag, then two strings.
            return new Step2LoginRequest(in.readString(), in.readString(),
                    (AccountInfo) in.readParcelable(AccountInfo.class.getClassLoader()), in.readInt() != 0,
                    in.readString(), in.readString());
        }

        @Override
        public Step2LoginRequest[] newArray(int size) {
            return new Step2LoginRequest[size];
        }
    };
}
