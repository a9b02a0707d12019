/*
 * Checks how PushMessageReceiver handles message and command-result intents that carry the action
 * constants of class e. A message broadcast with kind 1 starts StartActivity in a new task.
 * Command results are stored in private fields only when result_code is 0, and a message with kind
 * 2 stores its id and alias without starting anything. The fields are read back by reflection.
 */
package com.norlalin.mimobile.noti.view.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.norlalin.mimobile.noti.view.activity.StartActivity;
import com.xiaomi.push.client.e;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Runs under Robolectric so the receiver can use the application context and the activity queue of
 * the shadow application.
 */
@RunWith(RobolectricTestRunner.class)
public class PushMessageReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The field names must match the receiver's private fields exactly, or getDeclaredField throws
     * and the test fails.
     */
    private static Object field(PushMessageReceiver receiver, String name) throws Exception {
        Field f = PushMessageReceiver.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(receiver);
    }

    /**
     * Builds a command-result intent with the command name, a long result_code and the arguments
     * as a string list.
     */
    private static Intent command(String command, long code, String... args) {
        return new Intent(e.ACTION_COMMAND_RESULT).putExtra("command", command).putExtra("result_code", code)
                .putStringArrayListExtra("args", new ArrayList<>(Arrays.asList(args)));
    }

    @Test
    public void aClickedPushMessageOpensTheStartScreen() {
        app.sendBroadcast(new Intent(e.ACTION_MESSAGE).putExtra("message_id", "m1").putExtra("topic", "news").putExtra("kind", 1));
        // Broadcast delivery runs on the main looper, so the looper is idled before the started
        // activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), started.getComponent().getClassName());
        // The flag is needed because the activity is started from a receiver context rather than
        // from an activity.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void successfulCommandResultsAndMessagesAreKept() throws Exception {
        PushMessageReceiver receiver = new PushMessageReceiver();
        receiver.onReceive(app, command("register", 0, "reg-1"));
        // A non-zero code for set-alias leaves alias null, so failed results are not kept.
        receiver.onReceive(app, command("set-alias", 70000001, "lost"));
        receiver.onReceive(app, command("accept-time", 0, "08:00"));
        assertEquals("reg-1", field(receiver, "regId"));
        assertNull(field(receiver, "alias"));
        assertEquals("08:00", field(receiver, "acceptStartTime"));
        // accept-time with one argument fills only the start time.
        assertNull(field(receiver, "acceptEndTime"));

        // Delivered straight to onReceive with kind 2, the message sets messageId and alias but
        // not userAccount.
        receiver.onReceive(app, new Intent(e.ACTION_MESSAGE).putExtra("message_id", "m2").putExtra("alias", "a").putExtra("user_account", "u").putExtra("kind", 2));
        assertEquals("m2", field(receiver, "messageId"));
        assertEquals("a", field(receiver, "alias"));
        assertNull(field(receiver, "userAccount"));
        // Unlike the kind 1 broadcast, this message starts no activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
