/*
 * Carries a user id, a pass token and a service id as a Parcelable. The public constructor sets
 * all three at once.
 */
package com.xiaomi.sdk.account.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The end of a notification page: the pass token it gave, to be turned into a service token.
 */
public class NotificationLoginRequest implements Parcelable {
    public final String userId;
    public final String passToken;
    public final String serviceId;

    public NotificationLoginRequest(String userId, String passToken, String serviceId) {
        this.userId = userId;
        this.passToken = passToken;
        this.serviceId = serviceId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the three strings in constructor order, so createFromParcel can pass its three reads
     * straight to the constructor. A new field must go at the same position in both.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userId);
        dest.writeString(passToken);
        dest.writeString(serviceId);
    }

    public static final Creator<NotificationLoginRequest> CREATOR = new Creator<NotificationLoginRequest>() {
        @Override
        public NotificationLoginRequest createFromParcel(Parcel in) {
            return new NotificationLoginRequest(in.readString(), in.readString(), in.readString());
        }

        @Override
        public NotificationLoginRequest[] newArray(int size) {
            return new NotificationLoginRequest[size];
        }
    };
}
