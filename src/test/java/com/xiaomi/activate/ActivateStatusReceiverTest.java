/*
 * Tests a receiver with static state that keeps each SIM slot's insertion and activation status
 * and forwards changes to the listeners added to it, plus the Parcelable ActivateCallback. Each
 * listener call is recorded as "slot event status", where the status is read from the bundle with
 * -1 when missing, so tests compare plain strings. Registration and listeners are static, so
 * tearDown removes the listener and unregisters after each test. await idles the main looper for
 * up to 500 rounds of 10 ms, then asserts the exact event count, so extra events fail the test as
 * surely as missing ones.
 */
package com.xiaomi.activate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ActivateStatusReceiverTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private final ActivateStatusReceiver.ActivateListener listener =
            (sim, event, bundle) -> events.add(sim + " " + event + " " + bundle.getInt("activate_status", -1));

    @After
    public void tearDown() {
        ActivateStatusReceiver.removeListener(listener);
        ActivateStatusReceiver.unregister(context);
    }

    private void await(int count) throws InterruptedException {
        for (int i = 0; i < 500 && events.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The event list is the failure message, so a wrong count shows which events arrived.
        assertEquals(events.toString(), count, events.size());
    }

    @Test
    public void simInsertionAndActivationReachTheListenersWithTheStoredStatus() throws Exception {
        ActivateStatusReceiver.register(context);
        ActivateStatusReceiver.addListener(listener);
        // The same listener is added twice, yet the exact counts below show each change still
        // arrives only once.
        ActivateStatusReceiver.addListener(listener);
        ActivateInfoStore store = ActivateInfoStore.getInstance(context);

        // Inserting into slot 0 gives one INSERTED event with status 1.
        store.insertSim(0, "13800000001", "89860000000000000001");
        await(1);
        assertEquals("0 EVENT_INSERTED 1", events.get(0));
        assertTrue(ActivateStatusReceiver.isSimInserted(0));
        assertEquals(1, ActivateStatusReceiver.getActivateStatus(0));

        // Waiting on the result makes sure the store has finished before events are counted; the
        // method value 2 later read from the bundle matches the second argument.
        store.getActivateInfo(0, 2, null, false, null, 32).getResult(5, TimeUnit.SECONDS);
        // Activation gives two more events, ACTIVATING and then ACTIVATED, and both carry status
        // 3.
        await(3);
        assertEquals("0 EVENT_ACTIVATING 3", events.get(1));
        assertEquals("0 EVENT_ACTIVATED 3", events.get(2));
        assertEquals(3, ActivateStatusReceiver.getActivateStatus(0));
        assertEquals(2, ActivateStatusReceiver.getStatusBundle(0).getInt(ActivateConstants.EXTRA_ACTIVATE_METHOD));

        // With -1, both slots are refreshed, giving one NONE event each; only slot 1's prefix is
        // checked, as its status was never set.
        ActivateStatusReceiver.refreshSimStatus(context, -1);
        await(5);
        assertEquals("0 EVENT_NONE 3", events.get(3));
        assertTrue(events.get(4).startsWith("1 EVENT_NONE"));
    }

    @Test
    public void statusBroadcastsMapToEventsAndUnknownSlotsAreDropped() throws Exception {
        ActivateStatusReceiver.register(context);
        ActivateStatusReceiver.addListener(listener);
        // Slot 1 with inserted flag 1 maps to UNACTIVATED, and its error code 7 and feature value
        // 5 are kept in the slot's bundle.
        context.sendBroadcast(new Intent(ActivateConstants.ACTION_ACTIVATE_STATUS_CHANGED)
                .putExtra(ActivateConstants.EXTRA_SIM_INDEX, 1).putExtra(ActivateConstants.EXTRA_SIM_INSERTED_FLAG, 1)
                .putExtra(ActivateConstants.EXTRA_ACTIVATE_ERR_CODE, 7).putExtra(ActivateConstants.EXTRA_ACTIVATE_FEATURE_INDICES, 5));
        // The slot 2 broadcast gives no event, since await expects exactly one after both were
        // sent.
        context.sendBroadcast(new Intent(ActivateConstants.ACTION_ACTIVATE_STATUS_CHANGED)
                .putExtra(ActivateConstants.EXTRA_SIM_INDEX, 2).putExtra(ActivateConstants.EXTRA_SIM_INSERTED_FLAG, 3));
        await(1);
        assertTrue(events.get(0).startsWith("1 EVENT_UNACTIVATED"));
        Bundle bundle = ActivateStatusReceiver.getStatusBundle(1);
        assertEquals(7, bundle.getInt(ActivateConstants.EXTRA_ACTIVATE_ERR_CODE));
        assertEquals(5, bundle.getInt(ActivateConstants.EXTRA_ACTIVATE_FEATURE_INDICES));

        // The SIM-state action with the inserted extra set to false maps to REMOVED and clears the
        // slot's inserted flag.
        context.sendBroadcast(new Intent(ActivateConstants.ACTION_MICLOUD_SIM_STATE_CHANGED)
                .putExtra(ActivateConstants.EXTRA_SIM_INDEX, 1).putExtra(ActivateConstants.EXTRA_SIM_INSERTED, false));
        await(2);
        assertTrue(events.get(1).startsWith("1 EVENT_REMOVED"));
        assertFalse(ActivateStatusReceiver.isSimInserted(1));
        try {
            // Asking for slot 2 throws IndexOutOfBoundsException, so only slots 0 and 1 are kept.
            ActivateStatusReceiver.getStatusBundle(2);
            fail();
        } catch (IndexOutOfBoundsException expected) {
        }
    }

    @Test
    public void aCallbackCrossesAParcelAndAnswersThroughItsBinder() {
        List<String> answers = new ArrayList<>();
        ActivateCallback callback = new ActivateCallback(new IActivateServiceResponse.Stub() {
            @Override
            public void onResult(Bundle result) {
                answers.add("result " + result.getString("k"));
            }

            @Override
            public void onError(int errCode, String errMessage) {
                answers.add("error " + errCode + " " + errMessage);
            }
        });
        Parcel parcel = Parcel.obtain();
        callback.writeToParcel(parcel, 0);
        // The read position is rewound to the start; without it, createFromParcel would read from
        // the end of the written data.
        parcel.setDataPosition(0);
        ActivateCallback received = ActivateCallback.CREATOR.createFromParcel(parcel);
        // The parcel is recycled only after the copy has been built from it.
        parcel.recycle();
        Bundle result = new Bundle();
        result.putString("k", "v");
        // In one process the binder read back is the same local Stub, so calls on the copy reach
        // the anonymous response above in order.
        received.onResult(result);
        received.onError(4, "busy");
        assertEquals(List.of("result v", "error 4 busy"), answers);
    }
}
