/*
 * Keeps the latest push identifiers in instance fields by overriding callbacks of e. The b_2
 * callback with the command check picks a field by command name and writes it only when
 * message.c() returns 0. The three c_2 callbacks each record the message ID and then one of topic,
 * alias or user account. Only the second c_2 callback also opens StartActivity.
 */
package com.norlalin.mimobile.noti.view.broadcast;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.xiaomi.push.client.b_2;
import com.xiaomi.push.client.c_2;
import com.xiaomi.push.client.e;
import com.norlalin.mimobile.noti.view.activity.StartActivity;

import java.util.List;

public class PushMessageReceiver extends e {

    private String topic;
    private String alias;
    private String userAccount;
    private String regId;
    private long lastReceivedTime = -1;
    private String messageId;
    private String acceptStartTime;
    private String acceptEndTime;

    @Override
    public void a(Context context, b_2 message) {
        message.a();
    }

    // Command result: stores the first arguments of successful commands
    @Override
    public void b(Context context, b_2 message) {
        // The command name picks which field to update. A name that matches none of the branches
        // changes nothing.
        String command = message.a();
        List<String> arguments = message.b();
        // Guards against a null or short list. With a one-element list, cmdArg1 is that element
        // and cmdArg2 is null.
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);
        if ("register".equals(command)) {
            // Each branch writes only when message.c() returns 0. Any other value keeps the
            // earlier value.
            if (message.c() == 0) {
                regId = cmdArg1;
            }
        }else if("set-alias".equals(command)) {
            if (message.c() == 0) {
                alias = cmdArg1;
            }
        }else if("unset-alias".equals(command)) {
            if (message.c() == 0) {
                // Both set-alias and unset-alias write the first argument, so alias holds the
                // argument of the last such command that returned 0.
                alias = cmdArg1;
            }
        }else if("subscribe-topic".equals(command)) {
            if (message.c() == 0) {
                topic = cmdArg1;
            }
        }else if("unsubscibe-topic".equals(command)) {
            if (message.c() == 0) {
                topic = cmdArg1;
            }
        }else if("accept-time".equals(command)) {
            if (message.c() == 0) {
                // Both bounds are stored together. Either can be null when fewer than two
                // arguments arrive.
                acceptStartTime = cmdArg1;
                acceptEndTime = cmdArg2;
            }
        }
    }

    @Override
    public void a(Context context, c_2 message) {
        // messageId is overwritten by every message, so it reflects only the latest one.
        messageId = message.d();

        // The checks run in the order g, e, f, and only the first non-empty value is stored. If g
        // and e are both non-empty, only topic changes.
        if (!TextUtils.isEmpty(message.g())) {
            topic = message.g();
        } else if (!TextUtils.isEmpty(message.e())) {
            alias = message.e();
        } else if (!TextUtils.isEmpty(message.f())) {
            userAccount = message.f();
        }

    }

    // Opens the start screen after storing the message details
    @Override
    public void b(Context context, c_2 message) {
        messageId = message.d();

        if (!TextUtils.isEmpty(message.g())) {
            topic = message.g();
        } else if (!TextUtils.isEmpty(message.e())) {
            alias = message.e();
        } else if (!TextUtils.isEmpty(message.f())) {
            userAccount = message.f();
        }

        // The context here need not be an Activity. On Android, starting an activity from a
        // non-Activity context without FLAG_ACTIVITY_NEW_TASK fails.
        Intent intent = new Intent(context, StartActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public void c(Context context, c_2 message) {
        // Same field updates as the other two c_2 callbacks, but no screen is opened.
        messageId = message.d();

        if (!TextUtils.isEmpty(message.g())) {
            topic = message.g();
        } else if (!TextUtils.isEmpty(message.e())) {
            alias = message.e();
        } else if (!TextUtils.isEmpty(message.f())) {
            userAccount = message.f();
        }
    }
}
