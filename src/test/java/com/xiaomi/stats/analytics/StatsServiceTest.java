/*
 * Robolectric tests for StatsService: events go in as start intents, written directly or sent by
 * StatisticsTracker and drained from the shadow application's started-service queue, and come back
 * out through the IStatsReader interface from onBind. A last test times socket connects through
 * SocketConnectTimer and checks what NetworkStats records.
 */
package com.xiaomi.stats.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import com.xiaomi.stats.analytics.model.StatEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StatsServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<StatsService> service;
    private IStatsReader reader;

    @Before
    public void setUp() {
        service = Robolectric.buildService(StatsService.class).create();
        // Reads call the service's binder through IStatsReader.Stub.asInterface without a
        // bindService round trip; the clear intent makes each test's counts start from zero.
        reader = IStatsReader.Stub.asInterface(service.get().onBind(new Intent()));
        write(new Intent().putExtra(StatsService.KEY_TYPE, StatsService.TYPE_CLEAR));
    }

    @After
    public void tearDown() {
        // Restores the static switch that one test turns off, so a failed assertion there cannot
        // leave tracking disabled for later tests.
        StatsConfig.setStatEnabled(true);
    }

    private void write(Intent intent) {
        service.withIntent(intent).startCommand(0, 1);
    }

    /** Hands the service the start intents the app sent, as Android would. */
    private int deliverStarted() {
        int count = 0;
        // Each intent is removed from the queue as it is read, so a later call sees only intents
        // started since.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; count++) {
            assertEquals(StatsService.class.getName(), intent.getComponent().getClassName());
            write(intent);
        }
        return count;
    }

    @Test
    public void aTrackedEventIsStoredAndReadBackThroughTheService() throws Exception {
        StatisticsTracker.trackEventWithValue("forwarding", "set", 3, Collections.singletonMap("slot", "1"));
        assertEquals(1, deliverStarted());

        List<StatEvent> events = reader.getEvents(StatisticsTracker.TYPE_VALUE);
        assertEquals(1, events.size());
        StatEvent event = reader.getEvent(events.get(0).sessionId, "set");
        assertEquals("forwarding", event.category);
        // The numeric value 3 is expected back as the string 3, and the param map as a JSON object
        // string.
        assertEquals("3", event.value);
        assertEquals("{\"slot\":\"1\"}", event.params);
        assertEquals(1, reader.getCount());
    }

    @Test
    public void startCommandsUpdateAndDeleteByTime() throws Exception {
        long now = System.currentTimeMillis();
        for (long t : new long[] {now - 3000, now - 2000, now - 1000, now}) {
            write(new Intent().putExtra(StatsService.KEY_TYPE, StatsService.TYPE_ADD_EVENT)
                    .putExtra(StatsService.KEY_EVENT, new StatEvent("s", "c", "k" + t, null, 3, t, null)));
        }
        // An intent with no type, and one carrying only a key, must change nothing: the count
        // stays at the four added events.
        write(new Intent());
        write(new Intent().putExtra(StatsService.KEY_KEY, "k" + now));
        assertEquals(4, reader.getCount());

        write(new Intent().putExtra(StatsService.KEY_TYPE, StatsService.TYPE_UPDATE)
                .putExtra(StatsService.KEY_KEY, "k" + now).putExtra(StatsService.KEY_CATEGORY, "c").putExtra(StatsService.KEY_NEW_VALUE, "v"));
        assertEquals("v", reader.getEvent("s", "k" + now).value);
        write(new Intent().putExtra(StatsService.KEY_TYPE, StatsService.TYPE_DELETE_BEFORE).putExtra(StatsService.KEY_TIME_STAMP, now - 2000));
        assertNull(reader.getEvent("s", "k" + (now - 3000)));
        // The final count of 1 holds whichever way DELETE_BEFORE treats now-2000, but either way
        // the now-1000 event can only go here, so the range must include its end time.
        write(new Intent().putExtra(StatsService.KEY_TYPE, StatsService.TYPE_DELETE_RANGE)
                .putExtra(StatsService.KEY_START_TIME, now - 2000).putExtra(StatsService.KEY_END_TIME, now - 1000));
        assertEquals(1, reader.getCount());
    }

    @Test
    public void eventsTrackedWhileDisabledAreSentWhenReenabled() throws Exception {
        StatsConfig.setStatEnabled(false);
        StatisticsTracker.trackSimpleEvent("wifi", "connect");
        assertEquals(0, deliverStarted());

        StatsConfig.setStatEnabled(true);
        int delivered = 0;
        // Re-enabling sends the held event asynchronously, so the queue is polled every 10 ms for
        // up to about two seconds.
        for (int i = 0; i < 200 && delivered == 0; i++) {
            Thread.sleep(10);
            delivered = deliverStarted();
        }
        assertEquals(1, delivered);
        assertEquals("connect", reader.getEvents(StatisticsTracker.TYPE_SIMPLE).get(0).key);
    }

    @Test
    public void connectsAreTimedAndFailuresRecordedAndRethrown() throws Exception {
        NetworkStats.events.clear();
        InetSocketAddress address;
        // Port 0 picks a free port on loopback; the OS completes the connect into the backlog of 1
        // without accept() being called.
        try (ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            address = new InetSocketAddress(server.getInetAddress(), server.getLocalPort());
            try (Socket socket = new Socket()) {
                SocketConnectTimer.connectWithTimeout(socket, address, 2000);
            }
        }
        // The server socket is closed by now, so this connect is expected to be refused, recorded,
        // and its ConnectException rethrown.
        try (Socket socket = new Socket()) {
            SocketConnectTimer.connect(socket, address);
            org.junit.Assert.fail();
        } catch (IOException expected) {
        }
        assertEquals(2, NetworkStats.events.size());
        assertEquals(address.toString(), NetworkStats.events.get(0).address);
        assertNull(NetworkStats.events.get(0).exceptionName);
        assertEquals("ConnectException", NetworkStats.events.get(1).exceptionName);
    }
}
