/*
 * Calls MiServer.findNearbyReminders at once, then holds the broadcast open with goAsync and calls
 * updateTodayReminders with the stored context ten seconds later before finishing.
 */
package com.evsaza.balicandra;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import androidx.core.app.NotificationManagerCompat;

public class MiAlarmReminderReceiver extends BroadcastReceiver {

    NotificationManagerCompat notificationManagerCompat;
    public static Context currentContext = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Static, so the delayed Runnable uses whichever context the latest broadcast stored.
        currentContext = context;


        MiServer.findNearbyReminders(context);

        final PendingResult pendingResult = goAsync();
        new Handler().postDelayed(new Runnable() {
            public void run() {
                MiServer.updateTodayReminders(currentContext);
                pendingResult.finish();
            }
        }, 10000);
    }
}
