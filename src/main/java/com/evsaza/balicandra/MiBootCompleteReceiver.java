/*
 * On each broadcast, calls MiServer's alarmStartAll, alarmNotifStartAll and updateTodayReminders
 * with the given context, in that order, and then starts the foreground service through
 * startService.
 */
package com.evsaza.balicandra;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MiBootCompleteReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        MiServer.alarmStartAll(context);
        MiServer.alarmNotifStartAll(context);
        MiServer.updateTodayReminders(context);

        // start foreground service
        MiServer.startService(context);
    }

}
