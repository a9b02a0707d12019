/*
 * Robolectric tests that drive the push client's dispatcher, sync-status manager, geofence sender,
 * package scan and stats batching through their entry points, then check what reaches a listener,
 * shared preferences, the static fence map or the log. The listener, fence map and log are
 * process-wide, so each is reset in tearDown or at the start of the test that reads it.
 */
package com.xiaomi.push.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.robolectric.RuntimeEnvironment;

import com.xiaomi.geofence.client.GeoFenceClient;
import com.xiaomi.protocol.message.GeoFence;
import com.xiaomi.protocol.message.Location;
import com.xiaomi.protocol.message.RegistrationResult;
import com.xiaomi.protocol.message.ReportItem;
import com.xiaomi.protocol.message.UnregistrationResult;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushDispatcherTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> calls = new ArrayList<>();
    /**
     * Only register and unregister callbacks add here, so indexes 0 to 3 line up with the first
     * four entries of calls; command results are not kept.
     */
    private final List<b_2> commands = new ArrayList<>();

    @After
    public void tearDown() {
        // The listener is static, so without this a test's anonymous listener, and the lists it
        // fills, would stay installed for the tests that run after it.
        PushDispatcher.setListener(null);
    }

    private void listen() {
        PushDispatcher.setListener(new PushListener() {
            @Override
            public void onRegister(String pkg, CommandMessage result) {
                calls.add("register " + pkg);
                commands.add(result);
            }

            @Override
            public void onCommandResult(String pkg, PushMessage result) {
                calls.add("result " + pkg + " " + result.d());
            }

            @Override
            public void onUnregister(String pkg, CommandMessage message) {
                calls.add("unregister " + pkg);
                commands.add(message);
            }
        });
    }

    @Test
    public void commandResultsReachTheListenerAndSuccessfulRegistrationsAreStored() {
        listen();
        // Only app.one is added; app.two is registered below without being added, and the
        // assertions expect it to reach the listener but not to be written to preferences.
        PushDispatcher.addApp("app.one", new AppInfoStore.AppInfo());
        PushDispatcher.registerApp(context, new RegistrationResult("app.one", 0, "reg-1", "secret-1", null));
        PushDispatcher.registerApp(context, new RegistrationResult("app.two", 0, "reg-2", "secret-2", null));
        // This failing registration still reaches onRegister, yet the stored regId must stay reg-1
        // rather than be overwritten.
        PushDispatcher.registerApp(context, new RegistrationResult("app.one", 22022, "", null, "bad"));
        PushDispatcher.unregisterApp(context, new UnregistrationResult("app.one", 0, null));
        // An empty package name is expected to be dropped: no result line for m0 appears in calls.
        PushDispatcher.notifyResult(context, "", new PushMessage("m0", null, null, null));
        PushDispatcher.notifyResult(context, "app.one", new PushMessage("m1", null, null, null));

        assertEquals(Arrays.asList("register app.one", "register app.two", "register app.one", "unregister app.one",
                "result app.one m1"), calls);
        assertEquals("register", commands.get(0).a());
        assertEquals(Arrays.asList("reg-1"), commands.get(0).b());
        assertEquals(0, commands.get(0).c());
        assertNull(commands.get(2).b());
        assertEquals(22022, commands.get(2).c());
        assertEquals("unregister", commands.get(3).a());
        // Registrations are expected under <package>.regId and <package>.regSecret; mode 0 is
        // Context.MODE_PRIVATE.
        SharedPreferences prefs = context.getSharedPreferences("push_app_info", 0);
        assertEquals("reg-1", prefs.getString("app.one.regId", null));
        assertEquals("secret-1", prefs.getString("app.one.regSecret", null));
        assertFalse(prefs.contains("app.two.regId"));
    }

    @Test
    public void syncStatusIsKeptAndTheCounterFollowsOneKey() {
        SyncStatusManager manager = SyncStatusManager.getInstance(context);
        manager.setSyncStatus("enabled");
        assertEquals("enabled", context.getSharedPreferences("mipush_extra", 0).getString("enable_disable_sync_status", null));
        assertEquals("enabled", manager.getSyncStatus());

        // One count under one key is expected: after a reset under a, one increment under a and
        // one under b, b reads 2 and a reads 0, so a new key carries the count on and takes the
        // key over.
        manager.resetCounter("a");
        manager.incrementCounter("a");
        manager.incrementCounter("b");
        assertEquals(0, manager.getCounter("a"));
        assertEquals(2, manager.getCounter("b"));
        // Clearing with a key that no longer matches leaves the counter alone; clearing with b
        // resets it, so c then starts again from 1.
        manager.clearCounter("a");
        assertTrue(manager.matchesKey("b"));
        manager.clearCounter("b");
        assertFalse(manager.matchesKey("b"));
        manager.incrementCounter("c");
        assertEquals(1, manager.getCounter("c"));
    }

    @Test
    public void fencesWithACentreAndARadiusAreRegisteredAndRemovedById() {
        GeoFenceClient.fences.clear();
        PushMessageSender sender = new PushMessageSender(context);
        assertFalse(sender.reportEvent(null));
        assertTrue(sender.reportEvent(new GeoFence("f1", new Location(39.5, 116.25), 200, GeoFence.CoordinateType.GCJ02)));
        assertTrue(sender.reportEvent(new GeoFence("f2", new Location(1, 2), 0, GeoFence.CoordinateType.WGS84)));
        assertTrue(sender.reportEvent(new GeoFence("f3", null, 50, GeoFence.CoordinateType.WGS84)));
        // Only f1 has both a centre and a non-zero radius; f2 and f3 are accepted yet not
        // registered, and the int radius 200 shows as 200.0.
        assertEquals(Collections.singletonMap("com.xiaomi.xmsf/f1", "39.5,116.25,200.0,-1,GCJ02"), GeoFenceClient.fences);
        sender.sendCommand("f1");
        assertTrue(GeoFenceClient.fences.isEmpty());
    }

    @Test
    public void packageScanLogsEachFailureAndGoesOn() {
        ShadowLog.clear();
        new PackageScanTask(new String[] {"", context.getPackageName(), "no.such.app", "no.such.other"}, context).run();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("PushLog");
        // The empty name and this app's own package log nothing; each missing package logs once,
        // in order.
        assertEquals(2, logs.size());
        assertTrue(logs.get(0).throwable.getMessage().contains("no.such.app"));
        assertTrue(logs.get(1).throwable.getMessage().contains("no.such.other"));
    }

    @Test
    public void aBatchFlushesItsItemsAndAnEmptyBatchStopsItsFlushTask() {
        StatsUploader.Sender.Batch batch = new StatsUploader.Sender.Batch();
        new BatchAddTask(batch, new ReportItem("k", "v")).run();
        assertEquals(1, batch.pending.size());
        assertTrue(batch.flushFuture != null);

        new BatchFlushTask(batch).run();
        assertEquals(0, batch.pending.size());
        assertTrue(batch.flushFuture != null);
        java.util.concurrent.ScheduledFuture<?> future = batch.flushFuture;
        // The first flush sent the only item; flushing an empty batch cancels the scheduled flush
        // and nulls flushFuture.
        new BatchFlushTask(batch).run();
        assertTrue(future.isCancelled());
        assertNull(batch.flushFuture);
    }
}
