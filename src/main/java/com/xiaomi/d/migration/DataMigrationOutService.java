/*
 * Binder interface with one call, isMigrationReady, written in the style of generated AIDL code. A
 * service subclasses DataMigrationOutStub and implements the method. Clients pass the IBinder they
 * receive to asInterface, which returns the local stub in the same process or else a proxy that
 * marshals the call. Both sides must use the same DESCRIPTOR and transaction code.
 */
package com.xiaomi.d.migration;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface DataMigrationOutService extends IInterface{
    public abstract boolean isMigrationReady() throws RemoteException;
    abstract static class DataMigrationOutStub extends Binder implements DataMigrationOutService {
        private static final String DESCRIPTOR = "com.xiaomi.accountsdk.activate.legacy.IDataMigrationOutService";
        static final int TRANSACTION_isMigrationReady = (IBinder.FIRST_CALL_TRANSACTION + 0);

        private static class DataMigrationOutProxy implements DataMigrationOutService {
            private IBinder remote;

            DataMigrationOutProxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            public String getInterfaceDescriptor() {
                return DataMigrationOutStub.DESCRIPTOR;
            }

            public boolean isMigrationReady() throws RemoteException {
                // The reply int is decoded as the stub writes it: 0 means false, and any other
                // value means true.
                boolean ready = true;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // The token lets the stub's enforceInterface check the target, and flags 0
                    // make transact a blocking two-way call.
                    _data.writeInterfaceToken(DataMigrationOutStub.DESCRIPTOR);
                    this.remote.transact(TRANSACTION_isMigrationReady, _data, _reply, 0);
                    // Rethrows any exception written by the remote side before the result int is
                    // read.
                    _reply.readException();
                    if (_reply.readInt() == 0) {
                        ready = false;
                    }
                    return ready;
                } finally {
                    // Recycled in finally, so the parcels are returned even when transact throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        public DataMigrationOutStub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static DataMigrationOutService asInterface(IBinder obj) {
            // A null binder yields null. A binder in this process returns its own stub without
            // marshalling, and any other binder is wrapped in a proxy.
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof DataMigrationOutService)) {
                return new DataMigrationOutProxy(obj);
            }
            return (DataMigrationOutService) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_isMigrationReady:
                    data.enforceInterface(DESCRIPTOR);
                    boolean isReady = isMigrationReady();
                    // The write order, first the no-exception marker and then 1 or 0, must match
                    // the proxy's read order.
                    reply.writeNoException();
                    reply.writeInt(isReady ? 1 : 0);
                    return true;
                // Answers the descriptor query, and unknown codes fall through to Binder's default
                // handling.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
