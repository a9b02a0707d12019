/*
 * Keeps a process-wide cache of activation info for two SIM slots and notifies listeners when it
 * changes. An event comes either from a registered broadcast, parsed in onReceive, or from
 * refreshSimStatus; dispatchStatus starts a LoadStatusTask that reloads the slot's Bundle from
 * ActivateInfoStore in the background, then notifyListeners stamps the event's fields onto that
 * cached Bundle and hands it to every listener. The receiver instance, listener list and cache are
 * all static, so register, unregister, addListener and removeListener act for the whole process.
 */
package com.xiaomi.activate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class ActivateStatusReceiver extends BroadcastReceiver {
    /**
     * Plain ArrayList iterated on the main thread by notifyListeners; adding or removing a
     * listener from inside onStatusChanged would throw ConcurrentModificationException.
     */
    private static ArrayList<ActivateListener> listeners;
    /**
     * One slot per SIM, index 0 and 1; loadStatus replaces a slot's Bundle whole, while
     * notifyListeners edits the current one in place.
     */
    private static final AtomicReferenceArray<Bundle> statusBundles;
    private static final String TAG = "ActivateStatusReceiver";
    /**
     * Non-null only between register and unregister; it guards against registering the receiver
     * twice.
     */
    private static ActivateStatusReceiver instance = null;

    // Reloads the cached activate info in the background, then notifies the listeners.
    // A sim index of -1 means both sims.
    private static class LoadStatusTask extends AsyncTask<Void, Void, Bundle[]> {
        final int errCode;
        final int featureIndices;
        final int method;
        final long notifyTime;
        final ActivateEvent status;
        final int simIndex;
        final Context context;

        LoadStatusTask(Context context, int simIndex, ActivateEvent status, int featureIndices, int method, int errCode, long notifyTime) {
            this.context = context;
            this.simIndex = simIndex;
            this.status = status;
            this.featureIndices = featureIndices;
            this.method = method;
            this.errCode = errCode;
            this.notifyTime = notifyTime;
        }

        @Override
        protected Bundle[] doInBackground(Void... args) {
            // This array is never filled: the loaded Bundles go into statusBundles, and
            // onPostExecute reads them from there instead of from its argument.
            Bundle[] status = new Bundle[2];
            if (this.simIndex != -1) {
                // Runs off the main thread because ActivateInfoStore is queried here; the -1
                // branch loads both slots in turn.
                ActivateStatusReceiver.loadStatus(this.context, this.simIndex);
            } else {
                ActivateStatusReceiver.loadStatus(this.context, 0);
                ActivateStatusReceiver.loadStatus(this.context, 1);
            }
            return status;
        }

        @Override
        protected void onPostExecute(Bundle[] result) {
            // A sim index of -1 notifies sims 0 and 1 in turn.
            if (this.simIndex != -1) {
                ActivateStatusReceiver.notifyListeners(this.simIndex, this.status, this.featureIndices, this.method, this.errCode, this.notifyTime);
                return;
            }
            ActivateStatusReceiver.notifyListeners(0, this.status, this.featureIndices, this.method, this.errCode, this.notifyTime);
            ActivateStatusReceiver.notifyListeners(1, this.status, this.featureIndices, this.method, this.errCode, this.notifyTime);
        }
    }

    public enum ActivateEvent {
        EVENT_NONE,
        EVENT_INSERTED,
        EVENT_REMOVED,
        EVENT_UNACTIVATED,
        EVENT_ACTIVATING,
        EVENT_ACTIVATED
    }

    public interface ActivateListener {
        void onStatusChanged(int i, ActivateEvent activateEvent, Bundle bundle);
    }

    static {
        // Both slots start as empty Bundles so getters called before the first load read defaults
        // instead of hitting null: isSimInserted gives false and getActivateStatus gives 1.
        statusBundles = new AtomicReferenceArray<>(new Bundle[]{new Bundle(), new Bundle()});
        listeners = new ArrayList<>();
    }

    private static void dispatchStatus(Context context, int simIndex, ActivateEvent status, int featureIndices, int method, int errCode, long notifyTime) {
        // AsyncTask runs doInBackground on a worker and onPostExecute on the main thread, so
        // listeners are always called on the main thread.
        new LoadStatusTask(context, simIndex, status, featureIndices, method, errCode, notifyTime).execute();
    }

    private static void notifyListeners(int simIndex, ActivateEvent status, int featureIndices, int method, int errCode, long notifyTime) {
        // Listeners receive the cached Bundle itself, the same object getStatusBundle returns, so
        // changes made here or by a listener are seen by all readers.
        Bundle activateInfo = statusBundles.get(simIndex);
        if (activateInfo != null) {
            switch (status) {
                case EVENT_UNACTIVATED:
                case EVENT_ACTIVATING:
                case EVENT_ACTIVATED:
                    activateInfo.putInt(ActivateConstants.EXTRA_ACTIVATE_FEATURE_INDICES, featureIndices);
                    break;
                default:
                    break;
            }
            // The error code is written only for EVENT_UNACTIVATED, so after another event the
            // Bundle keeps whatever code was stored before.
            if (status == ActivateEvent.EVENT_UNACTIVATED) {
                activateInfo.putInt(ActivateConstants.EXTRA_ACTIVATE_ERR_CODE, errCode);
            }
            // Notify time and method are written for every event; a refreshSimStatus call, for
            // example, stores -1 and 0.
            activateInfo.putLong(ActivateConstants.EXTRA_ACTIVATE_NOTIFY_TIME, notifyTime);
            activateInfo.putInt(ActivateConstants.EXTRA_ACTIVATE_METHOD, method);
            for (ActivateListener listener : listeners) {
                listener.onStatusChanged(simIndex, status, activateInfo);
            }
        }
    }

    private static void loadStatus(Context context, int simIndex) {
        // Uses the application context so the store is not tied to the receiver's or caller's
        // context.
        Bundle info = ActivateInfoStore.getInstance(context.getApplicationContext()).getActivateInfo(simIndex);
        if (info == null) {
            Log.w(TAG, "Updating activate info with empty value");
            // A missing record becomes an empty Bundle rather than null, so getters fall back to
            // their defaults for this slot.
            info = new Bundle();
            statusBundles.set(simIndex, info);
            return;
        }
        Log.v(TAG, "Updating activate info for sim " + simIndex + " inserted=" + info.getBoolean("sim_inserted") + " status=" + info.getInt("activate_status", -1));
        statusBundles.set(simIndex, info);
    }

    public static void refreshSimStatus(Context context, int simIndex) {
        // Unlike onReceive, this passes simIndex through unchecked, so -1 here reloads and
        // notifies both slots; EVENT_NONE writes no feature indices or error code.
        dispatchStatus(context, simIndex, ActivateEvent.EVENT_NONE, 0, 0, -1, -1);
    }

    public static void register(Context context) {
        // A second register call is ignored, even with another context, until unregister clears
        // the instance.
        if (instance == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ActivateConstants.ACTION_ACTIVATE_STATUS_CHANGED);
            filter.addAction(ActivateConstants.ACTION_MICLOUD_SIM_STATE_CHANGED);
            instance = new ActivateStatusReceiver();
            context.registerReceiver(instance, filter);
        }
    }

    public static void unregister(Context context) {
        if (instance != null) {
            // Uses the passed context to unregister, so it should be the context given to
            // register.
            context.unregisterReceiver(instance);
            instance = null;
        }
    }

    public static void addListener(ActivateListener listener) {
        // Duplicates are detected with equals, so one listener object is notified once per event
        // however many times it is added.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void removeListener(ActivateListener listener) {
        listeners.remove(listener);
    }

    public static Bundle getStatusBundle(int simIndex) {
        // AtomicReferenceArray.get throws IndexOutOfBoundsException for any index other than 0 or
        // 1; the same holds for the two getters below.
        return statusBundles.get(simIndex);
    }

    public static boolean isSimInserted(int simIndex) {
        return statusBundles.get(simIndex).getBoolean("sim_inserted");
    }

    public static int getActivateStatus(int simIndex) {
        return statusBundles.get(simIndex).getInt("activate_status", 1);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int simIndex;
        int featureIndices;
        int errCode;
        long notifyTime;
        int method;
        String action = intent.getAction();
        ActivateEvent status = ActivateEvent.EVENT_NONE;
        // The boolean flag picks EVENT_INSERTED or EVENT_REMOVED; the other fields take the same
        // defaults refreshSimStatus uses.
        if (ActivateConstants.ACTION_MICLOUD_SIM_STATE_CHANGED.equals(action)) {
            simIndex = intent.getIntExtra(ActivateConstants.EXTRA_SIM_SLOT, -1);
            status = intent.getBooleanExtra(ActivateConstants.EXTRA_SIM_INSERTED_FLAG, false) ? ActivateEvent.EVENT_INSERTED : ActivateEvent.EVENT_REMOVED;
            featureIndices = 0;
            errCode = -1;
            notifyTime = -1;
            method = 0;
        } else if (ActivateConstants.ACTION_ACTIVATE_STATUS_CHANGED.equals(action)) {
            simIndex = intent.getIntExtra(ActivateConstants.EXTRA_SIM_SLOT, -1);
            // The same key is read here as an int: 1, 2 and 3 map to EVENT_UNACTIVATED,
            // EVENT_ACTIVATING and EVENT_ACTIVATED. Any other value, including a missing extra
            // (-1), leaves EVENT_NONE, which still reloads and notifies. For example, 3 gives
            // EVENT_ACTIVATED and the feature indices are stored.
            int simStatus = intent.getIntExtra(ActivateConstants.EXTRA_SIM_INSERTED_FLAG, -1);
            featureIndices = intent.getIntExtra(ActivateConstants.EXTRA_ACTIVATE_FEATURE_INDICES, 0);
            errCode = intent.getIntExtra(ActivateConstants.EXTRA_ACTIVATE_ERR_CODE, -1);
            notifyTime = intent.getLongExtra(ActivateConstants.EXTRA_ACTIVATE_NOTIFY_TIME, -1);
            method = intent.getIntExtra(ActivateConstants.EXTRA_ACTIVATE_METHOD, 0);
            switch (simStatus) {
                case 1:
                    status = ActivateEvent.EVENT_UNACTIVATED;
                    break;
                case 2:
                    status = ActivateEvent.EVENT_ACTIVATING;
                    break;
                case 3:
                    status = ActivateEvent.EVENT_ACTIVATED;
                    break;
                default:
                    break;
            }
        } else {
            Log.e(TAG, "Unknown action " + action);
            featureIndices = 0;
            errCode = -1;
            notifyTime = -1;
            method = 0;
            // Setting -1 makes both branches below skip this intent, so only the error log records
            // it.
            simIndex = -1;
        }
        // Only slots 0 and 1 are dispatched; -1 is dropped silently, while any other value, such
        // as 2, is dropped with a warning.
        if (simIndex >= 0 && simIndex < statusBundles.length()) {
            dispatchStatus(context, simIndex, status, featureIndices, method, errCode, notifyTime);
        } else if (simIndex != -1) {
            Log.w(TAG, "Ignoring status for unknown sim " + simIndex);
        }
    }
}
