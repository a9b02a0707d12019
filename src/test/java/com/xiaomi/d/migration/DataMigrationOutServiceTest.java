/*
 * Checks that the migration stub's readiness answer survives a binder call. For the stub itself,
 * asInterface is expected to hand back the same object. For a binder with no local interface, it
 * is expected to return an object whose calls go through transact; onTransact forwards them to the
 * stub's own transact, which runs isMigrationReady.
 */
package com.xiaomi.d.migration;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataMigrationOutServiceTest {

    private static DataMigrationOutService.DataMigrationOutStub service(boolean ready) {
        return new DataMigrationOutService.DataMigrationOutStub() {
            @Override
            public boolean isMigrationReady() {
                return ready;
            }
        };
    }

    /** A binder of another process: no local interface, transactions go to the service. */
    private static Binder remote(DataMigrationOutService.DataMigrationOutStub stub) {
        // A bare Binder never attaches a local interface, so asInterface cannot short-circuit and
        // the call must cross transact.
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return stub.transact(code, data, reply, flags);
            }
        };
    }

    @Test
    public void readinessCrossesTheBinder() throws Exception {
        DataMigrationOutService.DataMigrationOutStub ready = service(true);
        assertSame(ready, DataMigrationOutService.DataMigrationOutStub.asInterface(ready));
        assertTrue(DataMigrationOutService.DataMigrationOutStub.asInterface(remote(ready)).isMigrationReady());
        assertFalse(DataMigrationOutService.DataMigrationOutStub.asInterface(remote(service(false))).isMigrationReady());
    }
}
