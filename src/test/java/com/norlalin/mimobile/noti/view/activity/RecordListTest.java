/*
 * Tests the record list in MostActivity, its row actions and DetialActivity against the back-end
 * stub reached through Phone. loadedList signs a subscriber in and waits for the first-run welcome
 * row. It then places a voice-message call and a missed call, and pulls to refresh until three
 * rows show. row finds a caller's row through the adapter. The app answers on other threads, so
 * every asynchronous result is awaited with Phone.waitFor, which also advances the main looper.
 * Further tests cover an unreachable server, a forward number written to the virtual SIM, a SIM
 * service that stops answering, edit mode and the per-caller history.
 */
package com.norlalin.mimobile.noti.view.activity;

import static com.norlalin.mimobile.noti.Phone.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.norlalin.mimobile.noti.Phone;
import com.norlalin.mimobile.noti.R;
import com.norlalin.mimobile.noti.exit.UserNameManager;
import com.norlalin.mimobile.noti.model.sp.ImsiSp;
import com.norlalin.mimobile.noti.model.sp.LinerLineSp;
import com.norlalin.mimobile.noti.model.sp.NumSp;
import com.norlalin.mimobile.noti.model.task.UserName;
import com.norlalin.mimobile.noti.model.task.UserNameDaoConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.xutils.DbManager;
import org.xutils.x;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import stubphone.VirtualSimProvider;

/** J8 the missed-call and voice list, J9 its row actions, J10 the per-caller history. */
@RunWith(RobolectricTestRunner.class)
public class RecordListTest {

    /** A subscriber's list: the welcome message of the first run, then a voice message and a missed call on a pull-down. */
    static MostActivity loadedList(String userId, String number) {
        Phone.subscriber(userId, number);
        MostActivity most = Robolectric.buildActivity(MostActivity.class).setup().get();
        ListView list = most.findViewById(R.id.lv_most);
        // A count of 1 is the welcome row alone; waiting for it first makes sure the first load
        // has finished before the calls land, so the refresh adds exactly the two new rows.
        Phone.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        // Four seconds leaves a voice message carrying these words for voice to text; the
        // zero-second call on the next line is a plain missed call.
        Phone.call("13900000011", number, 4, "回来给我打个电话");
        Phone.call("13900000012", number, 0);
        most.onRefresh();
        // One welcome row plus the two calls gives the count of 3.
        Phone.waitFor(() -> list.getAdapter().getCount() == 3);
        return most;
    }

    /**
     * The row is matched by caller and built by the adapter's getView for that position, so clicks
     * on its children run the adapter's own listeners for that record.
     */
    static View row(MostActivity most, String caller) {
        ListView list = most.findViewById(R.id.lv_most);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (caller.equals(((UserName) adapter.getItem(i)).getCaller())) return adapter.getView(i, null, list);
        }
        throw new AssertionError("no row for " + caller);
    }

    @Test
    public void listFetchesNewRecordsAndTheirVoice() throws Exception {
        MostActivity most = loadedList("20801", "13000002801");
        List<UserName> rows = new UserNameManager().loadUserNames();
        assertEquals(3, rows.size());
        assertEquals(View.GONE, most.findViewById(R.id.noMessage).getVisibility());
        UserName voice = null;
        for (UserName r : rows) if ("13900000011".equals(r.getCaller())) voice = r;
        // isDownload 2 marks a voice file already fetched; a pending row carries 1, as in the
        // store test.
        assertEquals(2, voice.getIsDownload());
        // The file at savepath must start with the AMR header, so the voice was really written to
        // disk and not just recorded as a path.
        assertTrue(new String(Files.readAllBytes(Paths.get(voice.getSavepath()))).startsWith("#!AMR\n"));
        // Rows load newest first, so rows.get(0) is the newest record, and LinerLineSp must hold
        // its time after the fetch.
        assertEquals(rows.get(0).getTime(), LinerLineSp.getLinerLine());
        assertEquals("来电留言已开通", ((TextView) org.robolectric.shadows.ShadowDialog.getLatestDialog()
                .findViewById(R.id.title_prompt)).getText().toString());
    }

    @Test
    public void emptyListAndUnreachableServer() {
        Phone.subscriber("20802", "13000002802");
        // With no welcome row the list starts empty, so the wait below is for the empty-list text.
        ImsiSp.saveisFirst(false); // no welcome message
        MostActivity most = Robolectric.buildActivity(MostActivity.class).setup().get();
        Phone.waitFor(() -> most.findViewById(R.id.noMessage).getVisibility() == View.VISIBLE);

        Phone.call("13900000014", "13000002802", 0);
        Phone.send("https://api.example/stub/outage", "requests=5", null); // the back end is unreachable
        most.onRefresh();
        // The refresh fails with a network toast, and the missed call never reaches the database.
        Phone.waitFor(() -> "网络连接异常，请重试".equals(ShadowToast.getTextOfLatestToast()));
        Phone.send("https://api.example/stub/outage", "requests=0", null);
        // The list is read again from the database, which is still empty, so the empty text stays.
        assertEquals(View.VISIBLE, most.findViewById(R.id.noMessage).getVisibility()); // from the database
    }

    @Test
    public void aListArrivingWhileVoiceFilesDownloadIsStoredToo() throws Exception {
        Phone.subscriber("20805", "13000002805");
        ImsiSp.saveisFirst(false); // no welcome message
        MostActivity most = Robolectric.buildActivity(MostActivity.class).setup().get();
        Phone.waitFor(() -> most.findViewById(R.id.noMessage).getVisibility() == View.VISIBLE);
        UserName pending = new UserName(); // a voice file still to fetch, which the server no longer has
        pending.setMiId("20805");
        pending.setMsg_type(2);
        pending.setIsDownload(1);
        pending.setUrl("gone");
        pending.setSavepath(app().getCacheDir() + "/gone.amr");
        DbManager db = x.getDb(UserNameDaoConfig.getUserNameConfig());
        db.save(pending);
        // Holding the database object's monitor blocks any code that synchronizes on it. The
        // worker is read from the private field "thread", and BLOCKED means it is waiting on this
        // monitor, so the second refresh runs while the first worker cannot go on.
        synchronized (db) { // the database is busy: the worker of the next refresh waits for it
            most.onRefresh();
            Phone.waitFor(() -> {
                Thread worker = ReflectionHelpers.getField(most, "thread");
                return worker != null && worker.getState() == Thread.State.BLOCKED;
            });
            Phone.call("13900000015", "13000002805", 0);
            most.onRefresh(); // a new list while the worker still has the voice file to fetch
            // The new list reaches the activity's records while the lock is still held, that is,
            // while the worker still has its voice file to fetch.
            Phone.waitFor(() -> most.records != null && !most.records.isEmpty());
        }
        // Once the lock is released, the new caller's row must end up stored, even though the
        // pending file can no longer be fetched.
        Phone.waitFor(() -> new UserNameManager().loadUserNames().stream().anyMatch(r -> "13900000015".equals(r.getCaller())));
    }

    @Test
    public void aChangedForwardNumberIsSetOnTheSim() {
        Phone.subscriber("20803", "13000002803");
        // This replaces the SIM list with one SIM in slot 0 and calls activateSim on the
        // virtual-SIM provider for slot 0.
        Phone.activatedSim("13000002803");
        ImsiSp.saveisShowFirst(false);
        com.norlalin.mimobile.noti.CallFlags.callerName = "13000000002"; // the back end's new forward number
        // With isGoChange set, the screen goes on to set the forward number; the wait below is for
        // NumSp to hold it.
        Robolectric.buildActivity(MostActivity.class, new Intent(app(), MostActivity.class).putExtra("isGoChange", true)).setup();
        Phone.waitFor(() -> "13000000002".equals(NumSp.getCallForwardNum()));
        // The virtual-SIM provider keeps a forward number per slot in its "virtualsim"
        // preferences, forward0 for slot 0.
        assertEquals("13000000002", app().getSharedPreferences("virtualsim", 0).getString("forward0", null)); // set on the SIM
        assertEquals("呼叫转移设置成功", ShadowToast.getTextOfLatestToast());

        Phone.sims(); // a phone with no SIM slot: there is nothing to set it on
        MostActivity again = Robolectric.buildActivity(MostActivity.class,
                new Intent(app(), MostActivity.class).putExtra("isGoChange", true)).setup().get();
        Phone.waitFor(() -> ((ListView) again.findViewById(R.id.lv_most)).getAdapter() != null);
        // Even with nothing to set the number on, the list is shown rather than left hidden.
        assertEquals(View.VISIBLE, again.findViewById(R.id.swipe_container).getVisibility());
    }

    @Test
    public void activationPollingStopsWhenTheSimServiceFails() {
        Phone.subscriber("20804", "13000002804");
        Phone.sims(""); // a SIM whose number the phone does not know: its activation does not complete
        ImsiSp.saveisShowFirst(false);
        com.norlalin.mimobile.noti.CallFlags.callerName = "13000000002";
        MostActivity most = Robolectric.buildActivity(MostActivity.class, new Intent(app(), MostActivity.class).putExtra("isGoChange", true)).setup().get();
        Phone.waitFor(() -> ((ListView) most.findViewById(R.id.lv_most)).getAdapter() != null); // polling the slot
        // With no provider registered for the authority, every later call to the SIM service gets
        // no answer.
        ShadowContentResolver.registerProviderInternal(VirtualSimProvider.AUTHORITY, null); // the SIM service stops answering
        Phone.waitFor(() -> "读取sim卡出错，请重试".equals(ShadowToast.getTextOfLatestToast()));
        // Five more seconds of looper time would show any further poll; a single toast in total
        // proves the polling stopped after the first failure.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        assertEquals(1, ShadowToast.shownToastCount()); // told once, no more polls
    }

    @Test
    public void rowActionsPlayMarkReadAndOpenTheCaller() {
        MostActivity most = loadedList("20901", "13000002901");
        View bubble = row(most, "13900000011").findViewById(R.id.paopao_message_iteam);
        // Tapping the bubble plays the message, and the loop below checks that the played record
        // is stored as read.
        bubble.performClick();
        for (UserName r : new UserNameManager().loadUserNames()) {
            if ("13900000011".equals(r.getCaller())) assertTrue(r.getRead());
        }
        bubble.performLongClick(); // the popup: earpiece, voice to text
        PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ((ViewGroup) popup.getContentView()).getChildAt(1).performClick();
        Phone.waitFor(() -> "回来给我打个电话".equals(ShadowToast.getTextOfLatestToast())); // the words said
        // Tapping the missed call's name opens DetialActivity with the caller's number and city as
        // extras.
        row(most, "13900000012").findViewById(R.id.detail_name_iteam).performClick();
        Intent detail = shadowOf(app()).getNextStartedActivity();
        assertEquals(DetialActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("13900000012", detail.getStringExtra("phonenumber"));
        assertEquals("北京", detail.getStringExtra("city"));
    }

    @Test
    public void anUnreadableRecordingStopsTheBubble() {
        MostActivity most = loadedList("20903", "13000002903");
        View row = row(most, "13900000011");
        // The voice icon's tag holds the row's UserName, which gives the savepath the player will
        // open.
        UserName voice = (UserName) row.findViewById(R.id.voice_message).getTag();
        ShadowMediaPlayer.addException(DataSource.toDataSource(app(), Uri.parse("file:///" + voice.getSavepath())), new IOException("unreadable"));
        row.findViewById(R.id.paopao_message_iteam).performClick(); // no crash, and no playing look
        // After the failed start the voice icon's animation is not running.
        assertFalse(((AnimationDrawable) ((ImageView) row.findViewById(R.id.voice_message)).getDrawable()).isRunning());
    }

    @Test
    public void editModeDeletesAndACallBackAsksFirst() {
        MostActivity most = loadedList("20902", "13000002902");
        row(most, "13900000012").findViewById(R.id.call_name).performClick(); // the adapter knew no IMSI: ask
        android.app.Dialog ask = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Choosing in the dialog starts an ACTION_CALL to the caller's number.
        ask.findViewById(R.id.call_imsi_dialog).performClick();
        Intent call = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:13900000012", call.getDataString());

        ListView list = most.findViewById(R.id.lv_most);
        // A long press on position 0 enters edit mode, which shows the edit title bar.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        assertEquals(View.VISIBLE, most.findViewById(R.id.titlebar_most).getVisibility());
        most.findViewById(R.id.title_right).performClick(); // select all
        View delete = most.findViewById(R.id.delete_center_most);
        // The delete button acts on a touch down and up pair rather than on a click, so both
        // events are sent.
        delete.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        delete.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertTrue(new UserNameManager().loadUserNames().isEmpty());
        assertEquals(View.VISIBLE, most.findViewById(R.id.noMessage).getVisibility());
        assertEquals(View.GONE, most.findViewById(R.id.titlebar_most).getVisibility());

        // A headset plug broadcast with state 1 and then 0 toggles sensorDisabled; idle() lets the
        // receiver run before each check.
        app().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(com.norlalin.mimobile.noti.CallFlags.sensorDisabled); // the sensor leaves the route alone
        app().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(false, com.norlalin.mimobile.noti.CallFlags.sensorDisabled);
    }

    @Test
    public void festivalPopupOpensItsPage() {
        // A plain Activity is enough to host the dialog, which is built with the same style
        // MostActivity uses.
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        com.norlalin.mimobile.noti.view.dialog.FestivalDialog festival =
                new com.norlalin.mimobile.noti.view.dialog.FestivalDialog(screen, R.style.dialog_style); // as MostActivity builds it
        festival.show();
        festival.findViewById(R.id.imgv_shengdan).performClick();
        // The tap closes the popup and opens MainActivity with where 3.
        assertEquals(false, festival.isShowing());
        Intent page = shadowOf(app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(3, page.getIntExtra("where", 0));
    }

    @Test
    public void historyShowsOneCallersMessagesAndCallsBack() throws Exception {
        Phone.signIn("21001");
        NumSp.saveNum("13000003001");
        // Two rows come from 13900003001 and one from another caller, so the history list for
        // 13900003001 must have 2 rows.
        for (String caller : new String[]{"13900003001", "13900003001", "13900003002"}) {
            UserName row = new UserName();
            row.setCaller(caller);
            row.setCalled("13000003001");
            row.setMiId("21001");
            row.setProvice("上海");
            row.setMsg_type(1);
            row.setTime(System.currentTimeMillis());
            x.getDb(UserNameDaoConfig.getUserNameConfig()).save(row);
        }
        // The IMSI is known both to the phone and to ImsiSp. The call button below then starts the
        // call at once, without the ask dialog seen in the list test.
        shadowOf(app().getSystemService(TelephonyManager.class)).setSubscriberId("460011234567890");
        ImsiSp.saveImsi("460011234567890");
        // The contacts provider maps this number to the name the screen must show in name_detail.
        Phone.contacts("老王", "13900003001");
        DetialActivity detail = Robolectric.buildActivity(DetialActivity.class, new Intent(app(), DetialActivity.class)
                .putExtra("phonenumber", "13900003001").putExtra("city", "上海")).setup().get();
        assertEquals("老王", ((TextView) detail.findViewById(R.id.name_detail)).getText().toString());
        assertEquals("13900003001", ((TextView) detail.findViewById(R.id.myphone_detail)).getText().toString());
        assertEquals("上海", ((TextView) detail.findViewById(R.id.city_detail_activity)).getText().toString());
        Phone.waitFor(() -> ((ListView) detail.findViewById(R.id.lv_detail)).getAdapter() != null
                && ((ListView) detail.findViewById(R.id.lv_detail)).getAdapter().getCount() == 2);
        detail.findViewById(R.id.call_detail).performClick();
        Intent call = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:13900003001", call.getDataString());
    }
}
