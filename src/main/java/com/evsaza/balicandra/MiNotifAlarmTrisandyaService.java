/*
 * Runs a foreground service that keeps one high-priority notification showing today's date in
 * Indonesian, the saka day names and the next Trisandya time. onCreate creates the channel, builds
 * that notification and calls startForeground under notifId. An intent with action "MULAI" then
 * calls startServing, which takes a partial wake lock once; the isServiceStarted flag keeps repeat
 * starts from taking it again. restartService is the static way to launch or relaunch the service,
 * and onTaskRemoved uses it when the app's task is swiped away. stopServing undoes the lock and
 * stops the service, and showNotification replaces the shown notification because it reuses
 * notifId.
 */
package com.evsaza.balicandra;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class MiNotifAlarmTrisandyaService extends Service {
    final static String TAG = "BaliCandra";
    /**
     * Stays null until startServing runs; stopServing releases it.
     */
    PowerManager.WakeLock wakeLock = null;
    /**
     * Guards startServing so the wake lock is acquired at most once per start; stopServing resets
     * it.
     */
    boolean isServiceStarted = false;

    //---------------------------------------------------------------------
    // Data - Notifikasi
    //---------------------------------------------------------------------
    final int notifId = 17;
    /**
     * Used both to create the channel and to build notifications on API 26+, so the two must match
     * or notifications go to a channel that does not exist.
     */
    final String channelId = "FS: Alarm Trisandya";
    final String channelName = "Notif Alarm Trisandya";
    final String channelDesc = "Notif alarm Trisandya dan tanggalan saka.";

    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannel();
        // Must run in onCreate so startForeground follows a startForegroundService call within the
        // system's time limit. It shows today under notifId, so showNotification updates it.
        Calendar now = Calendar.getInstance();
        int hour = now.get(Calendar.HOUR_OF_DAY);
        String saka = "";
        try {
            // If the saka lookup or any key fails, saka stays empty and the notification still
            // shows the date and next time.
            JSONObject day = new JSONObject(MiServer.loadSakaMillis(now.getTimeInMillis()));
            saka = day.getString("namaSaptawara") + " " + day.getString("namaPancawara") + " " + day.getString("namaWuku") + " " + day.getString("tahunSaka") + ".\n";
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The next time is picked from the current hour: hour 14 gives "18:00", and hour 20 falls
        // through to "06:00" of the next morning.
        startForeground(
            notifId, createNotification(new SimpleDateFormat("EEEE, d MMMM yyyy", new Locale("in", "ID")).format(now.getTime()),
                saka + "Trisandya berikutnya: " + (hour < 6 ? "06:00" : hour < 12 ? "12:00" : hour < 18 ? "18:00" : "06:00")));
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A START_STICKY restart by the system delivers a null intent, so in that case
        // startServing is not called and no wake lock is taken.
        if (intent != null) {
            // Only the "MULAI" action starts serving; any other action just leaves the foreground
            // notification up.
            if (intent.getAction().equalsIgnoreCase("MULAI")) {
                startServing();
            }
        }

        // Asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    //----------------------------------------------------
    // Auto restart saat dibunuh
    //----------------------------------------------------
    @Override
    public void onTaskRemoved(Intent rootIntent){
        restartService(this);
    }

    /**
     * Returns null, so the service can only be started, not bound.
     */
    public @Override IBinder onBind(Intent intent) {
        return null;
    }


    //----------------------------------------------------
    // Start/Stop
    //----------------------------------------------------
    public static void restartService(Context ctx) {
        Intent i = new Intent(ctx, MiNotifAlarmTrisandyaService.class);
        i.setAction("MULAI");
        // On API 26+ a background start must use startForegroundService, which onCreate satisfies
        // by calling startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ctx.startForegroundService(i);
        } else {
            ctx.startService(i);
        }
    }

    public void startServing() {
        if (isServiceStarted) return;
        isServiceStarted = true;

        //---------------------------------------------------------------------
        // Acquire wake lock
        //---------------------------------------------------------------------
        PowerManager powerManager = (PowerManager)getSystemService(POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyService::TAG");
        // Acquired without a timeout, so the CPU stays awake until stopServing releases it.
        wakeLock.acquire();
    }

    public void stopServing() {
        try {
            // Releases only a held lock, because releasing an unheld one throws.
            if (wakeLock.isHeld()) wakeLock.release();
            stopForeground(true);
            stopSelf();
        } catch (Exception e) {
            e.printStackTrace();
            Log.v(TAG, e.toString());
        }
        // Cleared so a later "MULAI" intent acquires the lock again.
        isServiceStarted = false;
    }

    //----------------------------------------------------
    // Notification Channel
    //----------------------------------------------------
    public void createNotificationChannel(){
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            // IMPORTANCE_HIGH lets notifications on this channel make sound and appear as
            // heads-up.
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription(channelDesc);
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            channel.enableVibration(true);
            // Android reads this array as alternating off and on durations in milliseconds,
            // starting with a delay.
            channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            nm.createNotificationChannel(channel);
        }
    }

    public void showNotification(String title, String msg){
        Notification notif = createNotification(title, msg);
        NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Reusing notifId replaces the foreground notification instead of adding a second one.
        nm.notify(notifId, notif);
    }

    public Notification createNotification(String title, String msg){
        Intent intent = new Intent(this, MainActivity.class);
        // Tapping the notification opens MainActivity.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, MiServer.getPendingIntentFlags());

        // Builders on API 26+ need the channel id; older versions have no channels and use the
        // plain constructor.
        NotificationCompat.Builder builder =
            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ?
                new NotificationCompat.Builder(this, channelId) :
                new NotificationCompat.Builder(this);

        // BigTextStyle lets the two-line message (saka line and next time) show in full when
        // expanded; PRIORITY_HIGH applies only before API 26, where channel importance does not
        // exist.
        return builder
                .setContentTitle(title)
                .setContentText(msg)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                .setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.icon)
                .setTicker(msg)
                .setPriority(Notification.PRIORITY_HIGH)
                .build();
    }
}
