// Plain stand-in for the phone OS's SIM-activation service and its client (see below).
package com.xiaomi.activate;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.xiaomi.accountsdk.support.HashUtil;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Plain stand-in for the phone OS's SIM-activation service (com.xiaomi.simactivate.service) and
 * its client. The start puts the phone's SIMs in with insertSim; activating a SIM marks it
 * activated, answers with its number and hashed SIM id and sends the status broadcasts the OS
 * service would send.
 */
public class ActivateInfoStore {
    private static ActivateInfoStore instance;
    private Context context;
    private final Bundle[] sims = new Bundle[2];

    /** One service per process; it answers through the latest caller's app context. */
    public static synchronized ActivateInfoStore getInstance(Context context) {
        if (instance == null) {
            instance = new ActivateInfoStore();
        }
        instance.context = context.getApplicationContext();
        return instance;
    }

    /** Puts a SIM (phone number, SIM id) into a slot; it starts unactivated. */
    public void insertSim(int sim, String phone, String simId) {
        Bundle info = new Bundle();
        info.putBoolean("sim_inserted", true);
        info.putInt("activate_status", 1);
        info.putString("activate_phone", phone);
        info.putString("activate_hashed_sim_id", HashUtil.hash(simId));
        synchronized (this) {
            sims[sim] = info;
        }
        context.sendBroadcast(new Intent(ActivateConstants.ACTION_MICLOUD_SIM_STATE_CHANGED)
                .putExtra(ActivateConstants.EXTRA_SIM_INDEX, sim)
                .putExtra(ActivateConstants.EXTRA_SIM_INSERTED, true));
    }

    /** The slot's SIM info (sim_inserted, activate_status), or null for an empty slot. */
    public synchronized Bundle getActivateInfo(int sim) {
        return sims[sim] == null ? null : new Bundle(sims[sim]);
    }

    /** Activates the slot's SIM in the background; the result holds activate_phone and activate_hashed_sim_id. */
    public ActivateFuture<Bundle> getActivateInfo(final int sim, final int method, String source,
            boolean promptOnly, String extra, int flags) {
        ActivateFuture<Bundle> future = new ActivateFuture<>(() -> {
            Bundle info;
            synchronized (this) {
                info = sims[sim];
            }
            if (info == null) {
                throw new ActivateException(new IllegalStateException("no SIM in slot " + sim), 3);
            }
            sendStatus(sim, 2, method);
            synchronized (this) {
                info.putInt("activate_status", 3);
            }
            sendStatus(sim, 3, method);
            Bundle result = new Bundle();
            result.putString("activate_phone", info.getString("activate_phone"));
            result.putString("activate_hashed_sim_id", info.getString("activate_hashed_sim_id"));
            return result;
        });
        new Thread(future.task, "sim-activate").start();
        return future;
    }

    private void sendStatus(int sim, int status, int method) {
        context.sendBroadcast(new Intent(ActivateConstants.ACTION_ACTIVATE_STATUS_CHANGED)
                .putExtra(ActivateConstants.EXTRA_SIM_INDEX, sim)
                .putExtra(ActivateConstants.EXTRA_SIM_INSERTED_FLAG, status)
                .putExtra(ActivateConstants.EXTRA_ACTIVATE_METHOD, method)
                .putExtra(ActivateConstants.EXTRA_ACTIVATE_NOTIFY_TIME, System.currentTimeMillis()));
    }

    public static class ActivateFuture<V> {
        final FutureTask<V> task;

        ActivateFuture(java.util.concurrent.Callable<V> work) {
            task = new FutureTask<>(work);
        }

        public V getResult(long timeout, TimeUnit unit) throws IOException, ActivateException, ActivateException2 {
            try {
                return task.get(timeout, unit);
            } catch (ExecutionException e) {
                Throwable cause = e.getCause();
                if (cause instanceof IOException) {
                    throw (IOException) cause;
                }
                if (cause instanceof ActivateException) {
                    throw (ActivateException) cause;
                }
                throw new ActivateException2(String.valueOf(cause));
            } catch (InterruptedException | TimeoutException e) {
                throw new ActivateException2(e.toString());
            }
        }
    }
}
