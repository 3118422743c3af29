/*
 * Reacts to an alarm broadcast. When the foreground service is not running, it reloads config and
 * vibrates if that is enabled. In every case it calls MiServer.alarmStartAll ten seconds later
 * while goAsync holds the broadcast open.
 */
package com.evsaza.balicandra;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import androidx.core.app.NotificationManagerCompat;

public class MiAlarmReceiver extends BroadcastReceiver {

    public static Context currentContext = null;
    NotificationManagerCompat notificationManagerCompat;

    @Override
    public void onReceive(Context context, Intent intent) {
        currentContext = context;

        try {
            // Ringing is left to the service, so this path only vibrates; while the service runs,
            // its own tick handles vibration.
            boolean isPlaying = BaliCandraForegroundService.isServiceRunning();
            if (!isPlaying) {
                MiServer.readAllConfig(context);

                if (MiServer.CURRENT_ALARM_VIBRATE) {
                    MiServer.vibrate(context);
                }

                // playing ringtone is handled by BaliCandraForegroundService
            }

            final PendingResult pendingResult = goAsync();
            // new Handler() uses the looper of the receiving thread, and the pending result stays
            // open until finish runs after 10000 ms.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    // Reschedule all alarms after 10 seconds
                    MiServer.alarmStartAll(currentContext);
                    pendingResult.finish();
                }
            }, 10000);

        } catch (Exception er) {
            MiServer.logv(context, "Error: MiAlarmReceiver.onreceive: " + er.toString());
            er.printStackTrace();
        }
    }
}
