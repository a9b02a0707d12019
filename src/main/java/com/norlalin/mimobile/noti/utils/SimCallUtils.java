package com.norlalin.mimobile.noti.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import java.util.List;

public class SimCallUtils {
    public static void callWithSim(Context context, int index, String phone) {

            TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
            if (telecomManager != null) {
                List<PhoneAccountHandle> accounts = telecomManager.getCallCapablePhoneAccounts();
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_CALL);
                // The phone string is parsed as a full URI, so callers must pass the "tel:" form.
                intent.setData(Uri.parse(phone));

                // With several call-capable accounts the index picks one and must be in range;
                // with exactly one, index is ignored, and with none, the call goes out without one.
                if (accounts.size() > 1) {
                    intent.putExtra(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, accounts.get(index));
                } else if (accounts.size() == 1) {
                    intent.putExtra(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, accounts.get(0));
                }
                context.startActivity(intent);
            }

    }
}
