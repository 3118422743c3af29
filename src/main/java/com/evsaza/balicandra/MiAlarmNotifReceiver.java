/*
 * Runs MiServer.findNearbyOtonan and findNearbyRerainan at once, then keeps the broadcast alive
 * with goAsync and calls alarmNotifStartAll ten seconds later.
 */
package com.evsaza.balicandra;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import androidx.core.app.NotificationManagerCompat;

public class MiAlarmNotifReceiver extends BroadcastReceiver {

    NotificationManagerCompat notificationManagerCompat;
    public static Context currentContext = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        currentContext = context;

        MiServer.findNearbyOtonan(context);
        MiServer.findNearbyRerainan(context);

        // The delayed Runnable reads the static currentContext, which a later broadcast may
        // overwrite; finish must be called to end the pending result.
        final PendingResult pendingResult = goAsync();
        new Handler().postDelayed(new Runnable() {
            public void run() {
                MiServer.alarmNotifStartAll(currentContext);
                pendingResult.finish();
            }
        }, 10000);
    }
}
