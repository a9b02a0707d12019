/*
 * Receives codes from the SMS receiver and writes them into the focused text field of the activity
 * passed in.
 */
package com.xiaomi.passport.widget;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.EditText;

import com.xiaomi.passport.utils.AccountSmsVerifyCodeReceiver;

/**
 * Types a verification code from an SMS into the field the user is in.
 */
public class PassportSmsVerifyCodeMessageListener implements AccountSmsVerifyCodeReceiver.SmsVerifyCodeMessageListener {
    private final Context mContext;

    public PassportSmsVerifyCodeMessageListener(Context context) {
        mContext = context;
    }

    @Override
    public void onVerifyCodeReceived(String verifyCode) {
        if (mContext instanceof Activity) {
            View focused = ((Activity) mContext).getCurrentFocus();
            // Any other context, or focus on something other than an EditText, drops the code.
            // setText replaces whatever the field held.
            if (focused instanceof EditText) {
                ((EditText) focused).setText(verifyCode);
            }
        }
    }
}
