/*
 * Lets a binder-backed IActivateServiceResponse travel inside a Parcel and forwards results to it.
 * writeToParcel stores the callback's binder, and CREATOR rebuilds an instance through the Parcel
 * constructor, which turns that binder back into an interface proxy. onResult and onError pass
 * their arguments straight to the callback and drop any RemoteException, so the caller is never
 * told whether delivery reached the other process.
 */
package com.xiaomi.activate;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public class ActivateCallback implements Parcelable {
    private IActivateServiceResponse callback;
    public static final Creator<ActivateCallback> CREATOR = new Creator<ActivateCallback>() {
        @Override
        public ActivateCallback createFromParcel(Parcel p) {
            return readFromParcel(p);
        }

        @Override
        public ActivateCallback[] newArray(int size) {
            return newArrayInstance(size);
        }

        public ActivateCallback readFromParcel(Parcel p) {
            return new ActivateCallback(p);
        }

        public ActivateCallback[] newArrayInstance(int size) {
            return new ActivateCallback[size];
        }
    };

    public ActivateCallback(IActivateServiceResponse response) {
        this.callback = response;
    }

    public ActivateCallback(Parcel p) {
        // Reads exactly the one strong binder that writeToParcel writes; any field added to the
        // parcel must be written and read in the same order.
        this.callback = IActivateServiceResponse.Stub.asInterface(p.readStrongBinder());
    }

    public void onResult(Bundle bundle) {
        try {
            this.callback.onResult(bundle);
        } catch (RemoteException e) {
        }
    }

    public void onError(int errCode, String errMessage) {
        try {
            this.callback.onError(errCode, errMessage);
        } catch (RemoteException e) {
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel p, int flags) {
        p.writeStrongBinder(this.callback.asBinder());
    }
}
