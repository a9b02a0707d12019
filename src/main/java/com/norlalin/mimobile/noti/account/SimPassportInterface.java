package com.norlalin.mimobile.noti.account;

import android.accounts.Account;
import android.content.Context;
import android.net.ConnectivityManager;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.xiaomi.passport.interfaces.PassportInterface;

/**
 * The phone's side of the account screens (set at start-up by NotiInitializer): its SIMs, for the
 * registration by SIM; account removal; the network policy after a failed token request.
 */
public class SimPassportInterface implements PassportInterface {

    private static final String TAG = "SimPassportInterface";
    private final Context context;

    public SimPassportInterface(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public boolean useUplinkRegister() {
        // Registration by SIM is offered only when at least one slot holds an active SIM.
        return getSimCount() > 0;
    }

    /** The SIMs in the slots, so that the login screen's SIM indices fill up exactly. */
    @Override
    public int getSimCount() {
        // Counts occupied slots, not slot indices. With slot 0 empty and slot 1 filled, the result
        // is 1.
        int count = 0;
        int slots = getSlotCount();
        for (int i = 0; i < slots; i++) {
            if (isSimInserted(i)) {
                count++;
            }
        }
        return count;
    }

    @Override
    public int getSlotCount() {
        // The number of slots the device supports, empty ones included.
        return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getPhoneCount();
    }

    @Override
    public boolean isSimInserted(int slot) {
        try {
            // A null subscription info means no active SIM in that slot.
            return SubscriptionManager.from(context).getActiveSubscriptionInfoForSimSlotIndex(slot) != null;
        } catch (SecurityException e) { // READ_PHONE_STATE not granted: no SIM can be read
            return false;
        }
    }

    @Override
    public boolean onGetRemoveAccountAllowed(Account account) {
        // Every account may be removed. No check is made.
        return true;
    }

    @Override
    public void checkNetworkPolicy() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only logs a warning. Nothing is changed or retried.
        if (cm.getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED) {
            Log.w(TAG, "background data is restricted for this app: account requests fail in the background");
        }
    }
}
