/*
 * On each broadcast, calls MiServer.ringtoneStop and then alarmNotifStartAll, in that order, with
 * the receiving context.
 */
package com.evsaza.balicandra;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MiAlarmNotifDismissReceiverRerainan extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Stop Ringtone & Dismiss Alarm
        MiServer.ringtoneStop(context);
        MiServer.alarmNotifStartAll(context);
    }
}
