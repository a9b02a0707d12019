/*
 * Defines a binder interface for reading stored stat events. A service extends Stub, and callers
 * in another process reach it through Proxy. asInterface returns the Stub itself when the binder
 * is in the same process, and otherwise wraps it in a Proxy. Each Proxy method writes the
 * interface token and its arguments, transacts and reads the reply. Stub.onTransact checks the
 * token, calls the matching method and writes the result, so transaction codes and parcel layout
 * must stay the same on both sides.
 */
package com.xiaomi.stats.analytics;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.xiaomi.stats.analytics.model.StatEvent;

import java.util.List;

/**
 * Read side of StatsService's event store, as a binder interface.
 */
public interface IStatsReader extends IInterface {
    StatEvent getEvent(String sessionId, String key) throws RemoteException;

    List<StatEvent> getEvents(long eventType) throws RemoteException;

    int getCount() throws RemoteException;

    abstract class Stub extends Binder implements IStatsReader {
        private static final String DESCRIPTOR = "com.xiaomi.stats.analytics.IStatsReader";
        /**
         * The codes are consecutive from FIRST_CALL_TRANSACTION. Proxy and onTransact must use the
         * same constant for each method.
         */
        static final int TRANSACTION_getEvent = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_getEvents = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getCount = IBinder.FIRST_CALL_TRANSACTION + 2;

        /**
         * attachInterface registers this object under DESCRIPTOR, which lets queryLocalInterface
         * in asInterface find it within the same process.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IStatsReader asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A local object skips parceling entirely; only a remote binder gets a Proxy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IStatsReader) {
                return (IStatsReader) iin;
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
                case TRANSACTION_getEvent:
                    // enforceInterface checks the token the Proxy wrote with writeInterfaceToken
                    // and throws if the descriptor differs.
                    data.enforceInterface(DESCRIPTOR);
                    StatEvent event = getEvent(data.readString(), data.readString());
                    // writeNoException goes before the result, so the Proxy's readException finds
                    // the success header first.
                    reply.writeNoException();
                    // writeTypedObject writes a presence marker, so a null event from getEvent
                    // reaches the caller as null.
                    reply.writeTypedObject(event, 0);
                    return true;
                case TRANSACTION_getEvents:
                    data.enforceInterface(DESCRIPTOR);
                    List<StatEvent> events = getEvents(data.readLong());
                    reply.writeNoException();
                    reply.writeTypedList(events);
                    return true;
                case TRANSACTION_getCount:
                    data.enforceInterface(DESCRIPTOR);
                    int count = getCount();
                    reply.writeNoException();
                    reply.writeInt(count);
                    return true;
                // This transaction asks which interface the binder implements. It carries no
                // token, so none is enforced.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IStatsReader {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /**
             * Owns data and recycles it in every case. The reply is recycled here only on failure;
             * on success the caller must recycle it after reading.
             */
            private Parcel call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    remote.transact(code, data, reply, 0);
                    // readException rethrows any exception the remote side wrote in place of
                    // writeNoException.
                    reply.readException();
                    return reply;
                } catch (RemoteException | RuntimeException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
            }

            /**
             * Every request starts with the descriptor, so that onTransact's enforceInterface
             * passes.
             */
            private static Parcel token() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            @Override
            public StatEvent getEvent(String sessionId, String key) throws RemoteException {
                Parcel data = token();
                data.writeString(sessionId);
                data.writeString(key);
                Parcel reply = call(TRANSACTION_getEvent, data);
                try {
                    return reply.readTypedObject(StatEvent.CREATOR);
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public List<StatEvent> getEvents(long eventType) throws RemoteException {
                Parcel data = token();
                data.writeLong(eventType);
                Parcel reply = call(TRANSACTION_getEvents, data);
                try {
                    // createTypedArrayList matches writeTypedList on the other side, so a null
                    // list written there comes back as null.
                    return reply.createTypedArrayList(StatEvent.CREATOR);
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public int getCount() throws RemoteException {
                Parcel reply = call(TRANSACTION_getCount, token());
                try {
                    return reply.readInt();
                } finally {
                    reply.recycle();
                }
            }
        }
    }
}
