/*
 * Carries the two callbacks across processes in the usual Android binder pattern. The receiving
 * side subclasses Stub and hands it over as a binder. asInterface turns a binder back into the
 * interface, using the object itself in the same process and a Proxy otherwise. A Proxy call
 * writes the interface token and arguments into a Parcel and transacts. Stub.onTransact checks the
 * token, reads the arguments in the same order and calls the subclass.
 */
package com.xiaomi.activate;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface through which the SIM-activation service answers: a result Bundle or an error.
 */
public interface IActivateServiceResponse extends IInterface {
    void onResult(Bundle result) throws RemoteException;

    void onError(int errCode, String errMessage) throws RemoteException;

    abstract class Stub extends Binder implements IActivateServiceResponse {
        private static final String DESCRIPTOR = "com.xiaomi.activate.IActivateServiceResponse";
        /**
         * Both ends must agree on these codes: onResult is the first call code and onError the
         * next.
         */
        static final int TRANSACTION_onResult = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onError = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IActivateServiceResponse asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A local Stub is found by its descriptor and used directly, with no parceling.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IActivateServiceResponse) {
                return (IActivateServiceResponse) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_onResult:
                    data.enforceInterface(DESCRIPTOR);
                    // Reading with this class's loader lets the Bundle's own values be unparceled
                    // later.
                    onResult(data.readBundle(getClass().getClassLoader()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onError:
                    data.enforceInterface(DESCRIPTOR);
                    onError(data.readInt(), data.readString());
                    reply.writeNoException();
                    return true;
                // Answers the binder framework's query for the interface name.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IActivateServiceResponse {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            private void call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    remote.transact(code, data, reply, 0);
                    // Rethrows here any exception the remote side wrote into the reply.
                    reply.readException();
                } finally {
                    // Both parcels are recycled even when transact throws, so each one obtained
                    // goes back to the pool once.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onResult(Bundle result) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeBundle(result);
                call(TRANSACTION_onResult, data);
            }

            @Override
            public void onError(int errCode, String errMessage) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                // The write order must match the reads in onTransact: code first, then message.
                data.writeInt(errCode);
                data.writeString(errMessage);
                call(TRANSACTION_onError, data);
            }
        }
    }
}
