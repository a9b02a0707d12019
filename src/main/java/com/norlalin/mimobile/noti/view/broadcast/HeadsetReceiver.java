package com.norlalin.mimobile.noti.view.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norlalin.mimobile.noti.CallFlags;

/**
 * With a headset plugged in, playback stays on the headset: the proximity sensor no longer
 * switches the route.
 */
public class HeadsetReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
            // state 1 means plugged and 0 means unplugged. A missing extra reads as unplugged and
            // lets the sensor switch again.
            CallFlags.sensorDisabled = intent.getIntExtra("state", 0) == 1;
        }
    }
}
