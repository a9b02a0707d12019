// Replacement for the push service's base receiver (outside code, not in the tree).
package com.xiaomi.push.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Replacement for the push service's base receiver. It turns the push broadcasts into callbacks:
 * ACTION_COMMAND_RESULT (extras command, args, result_code, reason, category) calls b(Context, b_2),
 * after a(Context, b_2) for "register"; ACTION_MESSAGE (extras message_id, alias, user_account,
 * topic and kind: 0 pass-through, 1 clicked, 2 arrived) calls a, b or c(Context, c_2).
 */
public abstract class e extends BroadcastReceiver {
    public static final String ACTION_COMMAND_RESULT = "com.xiaomi.push.action.COMMAND_RESULT";
    public static final String ACTION_MESSAGE = "com.xiaomi.push.action.MESSAGE";

    public e() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_COMMAND_RESULT.equals(intent.getAction())) {
            b_2 message = new b_2(intent.getStringExtra("command"), intent.getStringArrayListExtra("args"),
                    intent.getLongExtra("result_code", -1L), intent.getStringExtra("reason"),
                    intent.getStringExtra("category"));
            if ("register".equals(message.a())) {
                a(context, message);
            }
            b(context, message);
        } else if (ACTION_MESSAGE.equals(intent.getAction())) {
            c_2 message = new c_2(intent.getStringExtra("message_id"), intent.getStringExtra("alias"),
                    intent.getStringExtra("user_account"), intent.getStringExtra("topic"));
            int kind = intent.getIntExtra("kind", 0);
            if (kind == 1) {
                b(context, message);
            } else if (kind == 2) {
                c(context, message);
            } else {
                a(context, message);
            }
        }
    }

    /** Registration result. */
    public void a(Context context, b_2 message) {
    }

    /** Command result. */
    public void b(Context context, b_2 message) {
    }

    /** Pass-through message. */
    public void a(Context context, c_2 message) {
    }

    /** Notification clicked. */
    public void b(Context context, c_2 message) {
    }

    /** Notification arrived. */
    public void c(Context context, c_2 message) {
    }
}
