/*
 * Runs one fetch per start command on a new thread: waits for the account's user id, requests the
 * records since the stored line value with the service token, parses the reply and saves its
 * records, then stops with that command's id.
 */
package com.norlalin.mimobile.noti.view.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.google.gson.Gson;
import com.norlalin.mimobile.noti.account.XiaomiAccount;
import com.norlalin.mimobile.noti.exit.UserNameManager;
import com.norlalin.mimobile.noti.model.entity.ListEntity;
import com.norlalin.mimobile.noti.model.sp.LinerLineSp;
import com.norlalin.mimobile.noti.net.RequestHelper;

/**
 * Started by the host (MutualWithMi.doObtainItem) to fetch the records newer than the newest one
 * stored and store them for the list, then stops.
 */
public class NumberService extends Service {

    private static final String TAG = "demo.NumberService";

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // These account calls block, which is why the work runs off the main thread; a
                // null id skips the request but still stops the service.
                String userId = XiaomiAccount.getInstance().getUserIdBlocking();
                if (userId != null) {
                    String reply = RequestHelper.requestWithCreateTime(NumberService.this, "yh/GetLostAndVoice", userId,
                            String.valueOf(LinerLineSp.getLinerLine()), XiaomiAccount.getInstance().getServiceTokenBlocking());
                    Log.d(TAG, "records: " + reply);
                    if (reply != null) {
                        // A null reply, from a failed request, saves nothing and leaves the stored
                        // line value for the next start.
                        new UserNameManager().saveRecords(new Gson().fromJson(reply, ListEntity.class).getAa());
                    }
                }
                // stopSelf with this startId ends the service only if no later start has arrived,
                // so overlapping starts each finish their own fetch.
                stopSelf(startId);
            }
        }).start();
        // Not sticky: if the process is killed, the system does not restart the service to
        // redeliver work.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
