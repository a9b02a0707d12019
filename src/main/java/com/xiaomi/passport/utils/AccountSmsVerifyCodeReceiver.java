/*
 * Reads the SMS parts carried by a received broadcast, scans each part's text for a verification
 * code and passes the first code found to the listener given at construction. At most one code is
 * delivered per broadcast.
 */
package com.xiaomi.passport.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Hands the verification code of an incoming SMS (its first run of 4 to 8 digits) to the listener.
 */
public class AccountSmsVerifyCodeReceiver extends BroadcastReceiver {
    /**
     * The lookarounds keep a longer number from matching in part. In "code 123456, call
     * 12345678901" the result is 123456, while the 11-digit run gives no match at all, because
     * none of its 4-to-8-digit slices stands between non-digits.
     */
    private static final Pattern CODE = Pattern.compile("(?<!\\d)\\d{4,8}(?!\\d)");

    public interface SmsVerifyCodeMessageListener {
        void onVerifyCodeReceived(String verifyCode);
    }

    private final SmsVerifyCodeMessageListener mListener;

    public AccountSmsVerifyCodeReceiver(SmsVerifyCodeMessageListener listener) {
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Each part is matched on its own, so a code split across two parts is not found.
        SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        if (messages == null) {
            return;
        }
        for (SmsMessage message : messages) {
            String body = message == null ? null : message.getMessageBody();
            if (body != null) {
                Matcher m = CODE.matcher(body);
                if (m.find()) {
                    // Returning after the first code means the listener runs at most once per
                    // broadcast.
                    mListener.onVerifyCodeReceived(m.group());
                    return;
                }
            }
        }
    }
}
