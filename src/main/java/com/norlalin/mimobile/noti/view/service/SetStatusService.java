/*
 * Sends the country code from the start intent on a new thread, with the user id, stored number
 * and current time, logs the HTTP status, and stops with that command's id whether or not the call
 * succeeded.
 */
package com.norlalin.mimobile.noti.view.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.norlalin.mimobile.noti.account.XiaomiAccount;
import com.norlalin.mimobile.noti.base.ServiceCreator;
import com.norlalin.mimobile.noti.model.sp.NumSp;
import com.norlalin.mimobile.noti.net.CountryCodeApi;

/**
 * Started by the host (MutualWithMi.notifyCountryCodeChanged) with extra "country": reports the
 * new country code of the stored number to the back end, then stops.
 */
public class SetStatusService extends Service {

    private static final String TAG = "demo.SetStatusService";

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        // Read before the thread starts; a null intent or missing extra sends a null country.
        final String country = intent == null ? null : intent.getStringExtra("country");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // execute() is synchronous, so it has to stay on this worker thread; a new
                    // Retrofit client is built for every start.
                    retrofit2.Response<?> response = ServiceCreator.createService("https://service.example/", CountryCodeApi.class)
                            .getCountryCode(XiaomiAccount.getInstance().getUserIdBlocking(), country,
                                    NumSp.getNum(), System.currentTimeMillis())
                            .execute();
                    Log.d(TAG, "country code " + country + ": " + response.code());
                } catch (Exception e) {
                    Log.w(TAG, "country code not sent", e);
                }
                // Stopping by startId leaves the service running if a newer start command is still
                // in progress.
                stopSelf(startId);
            }
        }).start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
