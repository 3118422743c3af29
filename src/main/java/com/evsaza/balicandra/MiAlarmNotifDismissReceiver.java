/*
 * Handles a dismissal broadcast by calling MiServer.alarmStop, hiding the notification with id
 * NOTIFY_ID_TRISANDYA, and then calling alarmStartAll again with the same context.
 */
package com.evsaza.balicandra;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MiAlarmNotifDismissReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Stop Ringtone & Dismiss Alarm
        MiServer.alarmStop(context);
        MiServer.hideNotification(context, MiServer.NOTIFY_ID_TRISANDYA);
        MiServer.alarmStartAll(context);
    }
}
