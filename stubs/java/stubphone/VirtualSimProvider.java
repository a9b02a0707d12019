// Stand-in for the phone's virtual-SIM content provider, a part of the OS (authority
// com.miui.virtualsim.provider.virtualsimInfo) that the app reaches only through
// ContentResolver.call. Registered by the start and by tests through Robolectric's
// ContentProvider registration, not in the manifest. The SIMs are the phone's own (SubscriptionManager:
// slot, number, embedded = virtual, default voice SIM); activations and forwardings are kept in its
// preferences, and setCallForwarding answers later through the host app, as the OS does.
package stubphone;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualSimProvider extends ContentProvider {
    public static final String AUTHORITY = "com.miui.virtualsim.provider.virtualsimInfo";

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        SharedPreferences state = getContext().getSharedPreferences("virtualsim", Context.MODE_PRIVATE);
        Bundle reply = new Bundle();
        if ("getSimInfo".equals(method)) {
            int slots = getContext().getSystemService(TelephonyManager.class).getActiveModemCount();
            int one = "-1".equals(arg) ? -1 : Integer.parseInt(arg);
            JSONArray list = new JSONArray();
            for (int slot = 0; slot < slots; slot++) {
                if (one < 0 || one == slot) list.put(entry(slot, state));
            }
            reply.putString("sim_info", list.toString());
            return reply;
        }
        if ("activateSim".equals(method)) {
            int slot = Integer.parseInt(arg);
            SubscriptionInfo sim = sim(slot);
            if (sim != null && !TextUtils.isEmpty(sim.getNumber())) { // else it never completes
                state.edit().putString("activate_phone" + slot, sim.getNumber()).apply();
            }
            return reply;
        }
        if ("setCallForwarding".equals(method)) {
            int action = extras.getInt("action");
            int slot = extras.getInt("slot_id");
            String target = extras.getString("phone_number");
            boolean ok = sim(slot) != null && (action == 2 || action == 1 && !TextUtils.isEmpty(target));
            if (ok) state.edit().putString("forward" + slot, action == 1 ? target : "").apply();
            Bundle result = new Bundle();
            result.putBoolean("result", ok);
            result.putInt("action", action);
            new Handler(Looper.getMainLooper()).post(() -> answer(ok, result));
            return reply;
        }
        throw new IllegalArgumentException("unknown method " + method);
    }

    /** The OS hands the forwarding result to the host app. */
    private static void answer(boolean ok, Bundle result) {
        com.xiaomi.mimobile.noti.CommonUtil.setCallForwardingResult(String.valueOf(ok), result);
    }

    private JSONObject entry(int slot, SharedPreferences state) {
        SubscriptionInfo sim = sim(slot);
        JSONObject o = new JSONObject();
        try {
            o.put("sim_index", slot);
            o.put("is_vsim", sim != null && sim.isEmbedded());
            String phone = state.getString("activate_phone" + slot, null); // valid while that SIM is in the slot
            o.put("activate_phone", sim != null && phone != null && phone.equals(sim.getNumber()) ? phone : JSONObject.NULL);
            o.put("sim_inserted", sim != null);
            o.put("is_default_sim", sim != null && sim.getSubscriptionId() == SubscriptionManager.getDefaultVoiceSubscriptionId());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return o;
    }

    private SubscriptionInfo sim(int slot) {
        return getContext().getSystemService(SubscriptionManager.class).getActiveSubscriptionInfoForSimSlotIndex(slot);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
