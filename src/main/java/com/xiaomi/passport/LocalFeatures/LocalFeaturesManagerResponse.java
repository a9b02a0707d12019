/*
 * Wraps a ResultReceiver so a local-feature screen can answer its opener, and parcels as that
 * receiver. onResult sends code 0 with the bundle. onError sends the error code with a bundle
 * holding only errorMessage, so the opener tells the two apart by the code alone.
 */
package com.xiaomi.passport.LocalFeatures;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;

/**
 * Carries the result of a local-feature screen back to whoever opened it (in a ResultReceiver):
 * code 0 with the result bundle, or the error code with "errorMessage".
 */
public class LocalFeaturesManagerResponse implements Parcelable {
    private final ResultReceiver mReceiver;

    public LocalFeaturesManagerResponse(ResultReceiver receiver) {
        mReceiver = receiver;
    }

    public void onResult(Bundle result) {
        mReceiver.send(0, result);
    }

    /**
     * An errorCode of 0 would look like success to the receiver.
     */
    public void onError(int errorCode, String errorMessage) {
        Bundle b = new Bundle();
        b.putString("errorMessage", errorMessage);
        mReceiver.send(errorCode, b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parcel holds only the receiver, written and read by ResultReceiver's own parceling
        // so both sides stay in step.
        mReceiver.writeToParcel(dest, flags);
    }

    public static final Creator<LocalFeaturesManagerResponse> CREATOR = new Creator<LocalFeaturesManagerResponse>() {
        @Override
        public LocalFeaturesManagerResponse createFromParcel(Parcel in) {
            return new LocalFeaturesManagerResponse(ResultReceiver.CREATOR.createFromParcel(in));
        }

        @Override
        public LocalFeaturesManagerResponse[] newArray(int size) {
            return new LocalFeaturesManagerResponse[size];
        }
    };
}
