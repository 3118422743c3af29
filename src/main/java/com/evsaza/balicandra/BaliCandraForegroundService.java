/*
 * Runs a foreground service that keeps an ongoing notification up and, once a minute, compares the
 * three configured Trisandya alarm times with the clock to decide whether to ring, stay idle or
 * shut itself down. A single-thread scheduler calls getCurrentAlarm, and the action string it
 * returns goes to updateNotification, which either starts the ringtone through startAlarmTrisandya
 * or tears the service down. The MediaPlayer, the ringtone URI and the running flag are static, so
 * the static tick methods reach the live instance through the static context field set in
 * onCreate. Intents carrying the play, stop and close actions drive the same methods from outside,
 * including the Stop button on the notification.
 */
package com.evsaza.balicandra;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.qtproject.qt.android.bindings.QtService;

/**
 * The service registers itself as the error, prepared and buffering listener on each player that
 * playAsync builds.
 */
public class BaliCandraForegroundService extends QtService implements
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnBufferingUpdateListener {

    /**
     * The main action only tags the intent that opens MainActivity; play, stop and close are
     * dispatched in onStartCommand, and getCurrentAlarm returns play or close for
     * updateNotification to match with contains.
     */
    public static final String ACTION_MAIN_ACTION = "music.action.main";
    public static final String ACTION_PLAY_ACTION = "music.action.play";
    public static final String ACTION_STOP_ACTION = "music.action.stop";
    public static final String ACTION_CLOSE_ACTION = "music.action.close";
    private static final String CHANNEL_ID = "BaliCandraForegroundServiceChannel";
    /**
     * Minute ticks run on this executor's own thread, so updateNotification and the player calls
     * it makes do not run on the main thread; onDestroy shuts the executor down and nulls it.
     */
    ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Set to the live instance in onCreate so the static getCurrentAlarm and updateNotification
     * can use it as a Context and call instance methods; it is null until the first onCreate.
     */
    public static BaliCandraForegroundService context = null;
    /**
     * Static so isPlaying and getCurrentAlarm can see it; it is non-null only between playAsync or
     * play and the next destroyPlayer, which sets it back to null.
     */
    private static MediaPlayer mPlayer = null;

    /**
     * Rebuilt on each getCurrentAlarm call from the configured URL or, when that is null or empty,
     * from ringtone.mp3 in the user files directory; the player methods rebuild it only while it
     * is still null.
     */
    private static Uri mUriRingtone = null;
    private NotificationManager mNotificationManager;
    /**
     * Set only after startForeground succeeds and cleared in onDestroy; onStartCommand uses it to
     * retry going foreground, and receivers read it through isServiceRunning.
     */
    public static boolean serviceRunning = false;
    public static String ALARM_INFO_DEFAULT = "Untuk menutup notifikasi ini, nonaktifkan alarm trisandya.";
    /**
     * Only this text contains "Trisandya" with a capital T, so getNotification adds the Stop
     * button just for it; the lowercase word in the default text does not match, because contains
     * is case-sensitive.
     */
    public static String ALARM_INFO_TRISANDYA = "Ayo sembahyang Trisandya ;-)";

    /**
     * Serialises the building of a new player in playAsync.
     */
    private final Object mLock = new Object();
    /**
     * Created without an explicit looper, so it uses the looper of the thread that constructs the
     * service; playAsync empties its queue before building a player.
     */
    private final Handler mHandler = new Handler();

    @Override
    public void onCreate() {
        super.onCreate();

        context = this;
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        try {
            // Going foreground at once keeps the service alive with the default text; if this
            // throws, serviceRunning stays false so the next onStartCommand tries again, and no
            // minute tick is scheduled here.
            startForeground(MiServer.NOTIFY_ID_ALARM_SERVICE, getNotification(context, ALARM_INFO_DEFAULT));
            serviceRunning = true;

            startUpdatingNotification();

        } catch (Exception er) {
            MiServer.logv(this, "Error.startForeground: " + er);
            er.printStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        try {
            // Pastikan untuk memulai ulang notifikasi dan layanan jika layanan dihancurkan
            if (!serviceRunning) {
                startForeground(MiServer.NOTIFY_ID_ALARM_SERVICE, getNotification(context, ALARM_INFO_DEFAULT));
                startUpdatingNotification();
                serviceRunning = true;
            }

            // Because START_STICKY lets the system recreate the service with a null intent, a null
            // intent or action only refreshes the foreground state and runs no action.
            if (intent != null && intent.getAction() != null) {
                String action = intent.getAction();
                switch (action) {
                    case ACTION_PLAY_ACTION:
                        startAlarmTrisandya();
                        break;
                    case ACTION_STOP_ACTION:
                        stopAlarm();
                        break;
                    case ACTION_CLOSE_ACTION:
                        // Close releases the player, removes the notification (true) and stops the
                        // service; onDestroy then uses alarmServiceKeepAlive to decide whether to
                        // ask ServiceRestarter for a restart.
                        destroyPlayer();
                        stopForeground(true);
                        stopSelf();
                        break;
                }
            }
        } catch (Exception er) {
            MiServer.logv(this, "Error.startForeground: " + er);
            er.printStackTrace();
        }

        // Asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    /**
     * The first check runs at once (delay 0) and then every minute at a fixed rate; each run
     * passes the action from getCurrentAlarm straight into updateNotification.
     */
    public void startUpdatingNotification() {
        scheduler.scheduleAtFixedRate(new Runnable() {
            public void run() {
                updateNotification(getCurrentAlarm());
            }
        }, 0, 1, TimeUnit.MINUTES);
    }

    /**
     * Returns false when no player exists, so callers need not test mPlayer for null themselves.
     */
    public static boolean isPlaying()
    {
        if(mPlayer != null){
            return mPlayer.isPlaying();
        }else {
            return false;
        }
    }

    /**
     * Decides the action for the current minute: play, close, or null for nothing to do. Config
     * and the ringtone URI are reloaded on every call, the schedule check is skipped while a
     * ringtone is playing, and a setting that fails to parse also yields null, because the
     * exception is only printed.
     */
    public static String getCurrentAlarm()
    {
        String sMusicAction = null;

        try {
            MiServer.readAllConfig(context);
            mUriRingtone = Uri.parse(MiServer.CURRENT_ALARM_RINGTONE_URL != null && !MiServer.CURRENT_ALARM_RINGTONE_URL.isEmpty()
                    ? MiServer.CURRENT_ALARM_RINGTONE_URL : MiServer.userFilesDir(context) + "/ringtone.mp3");

            boolean trisandyaAlarmPerformed = false;

            // While the ringtone plays, no schedule check runs and alarmServiceKeepAlive keeps its
            // last value.
            if (mPlayer == null || !mPlayer.isPlaying()) {
                String currentAlarmTrisandyaReminderAt = MiServer.getSettings("currentAlarmTrisandya", "");
                String trisandyaAlarm1Active = MiServer.getSettings("trisandyaAlarm1Active", "");
                String trisandyaAlarm2Active = MiServer.getSettings("trisandyaAlarm2Active", "");
                String trisandyaAlarm3Active = MiServer.getSettings("trisandyaAlarm3Active", "");

                // The service is kept alive as long as any one of the three alarms is enabled;
                // this flag also decides the close result below and the restart broadcast in
                // onDestroy.
                MiServer.alarmServiceKeepAlive = trisandyaAlarm1Active.equalsIgnoreCase("true") ||
                        trisandyaAlarm2Active.equalsIgnoreCase("true") ||
                        trisandyaAlarm3Active.equalsIgnoreCase("true");

                // Hours and minutes are stored as strings and default to 6:00, 12:00 and 18:00; a
                // non-numeric value makes parseInt throw, and the method returns null.
                String trisandyaAlarm1Jam = MiServer.getSettings("trisandyaAlarm1Jam", "6");
                String trisandyaAlarm1Menit = MiServer.getSettings("trisandyaAlarm1Menit", "0");
                String trisandyaAlarm2Jam = MiServer.getSettings("trisandyaAlarm2Jam", "12");
                String trisandyaAlarm2Menit = MiServer.getSettings("trisandyaAlarm2Menit", "0");
                String trisandyaAlarm3Jam = MiServer.getSettings("trisandyaAlarm3Jam", "18");
                String trisandyaAlarm3Menit = MiServer.getSettings("trisandyaAlarm3Menit", "0");

                int iAlarm1Jam = Integer.parseInt(trisandyaAlarm1Jam);
                int iAlarm1Menit = Integer.parseInt(trisandyaAlarm1Menit);
                int iAlarm2Jam = Integer.parseInt(trisandyaAlarm2Jam);
                int iAlarm2Menit = Integer.parseInt(trisandyaAlarm2Menit);
                int iAlarm3Jam = Integer.parseInt(trisandyaAlarm3Jam);
                int iAlarm3Menit = Integer.parseInt(trisandyaAlarm3Menit);

                Calendar cNow = Calendar.getInstance();

                int iNowJam = cNow.get(Calendar.HOUR_OF_DAY);
                int iNowMenit = cNow.get(Calendar.MINUTE);

                // Schedule key in "yyyy-MM-dd hour:minute" form
                String sKodeJadwalAktif = "";

                // Only the first match in the order 1, 2, 3 is used, and the key keeps the raw
                // stored strings, so hour "6" and minute "0" give "6:0" with no zero padding.
                if (trisandyaAlarm1Active.equalsIgnoreCase("true") && iNowJam == iAlarm1Jam && iNowMenit == iAlarm1Menit) {
                    sKodeJadwalAktif = trisandyaAlarm1Jam + ":" + trisandyaAlarm1Menit;
                    trisandyaAlarmPerformed = true;

                } else if (trisandyaAlarm2Active.equalsIgnoreCase("true") && iNowJam == iAlarm2Jam && iNowMenit == iAlarm2Menit) {
                    sKodeJadwalAktif = trisandyaAlarm2Jam + ":" + trisandyaAlarm2Menit;
                    trisandyaAlarmPerformed = true;

                } else if (trisandyaAlarm3Active.equalsIgnoreCase("true") && iNowJam == iAlarm3Jam && iNowMenit == iAlarm3Menit) {
                    sKodeJadwalAktif = trisandyaAlarm3Jam + ":" + trisandyaAlarm3Menit;
                    trisandyaAlarmPerformed = true;
                }

                // With no match the key is just the date followed by a space, but
                // trisandyaAlarmPerformed stays false, so that key is never saved; the date uses
                // the default locale.
                sKodeJadwalAktif = new SimpleDateFormat("yyyy-MM-dd ").format(cNow.getTime()) + sKodeJadwalAktif;

                // The saved key stops the alarm from refiring on the next ticks of the same
                // minute; for example, "2026-12-18 6:0" stored at 06:00 blocks a replay that day.
                if (!sKodeJadwalAktif.equalsIgnoreCase(currentAlarmTrisandyaReminderAt) && trisandyaAlarmPerformed) {
                    MiServer.saveCurrentAlarmTrisandyaStatus(context, sKodeJadwalAktif);
                    sMusicAction = ACTION_PLAY_ACTION;

                } else {
                    // When an alarm is enabled but not due, or has already fired this minute, the
                    // result stays null and the service keeps running.
                    if (!MiServer.alarmServiceKeepAlive) {
                        sMusicAction = ACTION_CLOSE_ACTION;
                    }
                }
            }

        } catch (Exception er){
            er.printStackTrace();
        }

        return sMusicAction;
    }

    /**
     * A null action becomes "Error", which contains neither action, so the tick does nothing. Play
     * vibrates and rings only as the loaded config flags allow; close releases the player, removes
     * the notification and stops the service.
     */
    private static void updateNotification(String sMusic) {
        if (sMusic == null ){
            sMusic = "Error";
        }

        if (sMusic.contains(BaliCandraForegroundService.ACTION_PLAY_ACTION)) {
            if (MiServer.CURRENT_ALARM_VIBRATE){
                MiServer.vibrate(context);
            }

            if (MiServer.CURRENT_ALARM_MEDIA_ENABLED) {
                context.startAlarmTrisandya();
            }

        } else if (sMusic.contains(BaliCandraForegroundService.ACTION_CLOSE_ACTION)) {
            context.destroyPlayer();
            context.stopForeground(true);
            context.stopSelf();
        }
    }



    /**
     * Destroying first keeps at most one player alive; preparation continues asynchronously, while
     * the notification switches at once to the Trisandya text and its Stop button.
     */
    public void startAlarmTrisandya() {
        destroyPlayer();
        playAsync();
        mNotificationManager.notify(MiServer.NOTIFY_ID_ALARM_SERVICE, getNotification(this, ALARM_INFO_TRISANDYA));
    }

    /**
     * Reached from the notification's Stop button through onStartCommand; the default text drops
     * the Stop action again.
     */
    public void stopAlarm() {
        destroyPlayer();
        mNotificationManager.notify(MiServer.NOTIFY_ID_ALARM_SERVICE, getNotification(this, ALARM_INFO_DEFAULT));
    }

    /**
     * Every notification is ongoing, public on the lock screen and stamped with the current time;
     * tapping it opens MainActivity in a fresh task because of NEW_TASK together with CLEAR_TASK.
     */
    public Notification getNotification(Context context, String content) {
        // On Android 8.0 and later a channel must exist before posting; creating it again with the
        // same id does not add a second channel.
        createNotificationChannel();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID);
        builder.setContentTitle("Layanan Alarm Bali Candra");
        builder.setContentText(content);
        builder.setSmallIcon(R.drawable.ic_notification);
        builder.setCategory(NotificationCompat.CATEGORY_SERVICE);
        builder.setOngoing(true);
        builder.setWhen(System.currentTimeMillis());
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        Intent notificationIntent = new Intent(context, MainActivity.class);
        notificationIntent.setAction(BaliCandraForegroundService.ACTION_MAIN_ACTION);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                0,
                notificationIntent,
                MiServer.getPendingIntentFlags());
        builder.setContentIntent(pendingIntent);

        if (content.contains("Trisandya")) {
            // The Stop button sends ACTION_STOP_ACTION back to this service, and onStartCommand
            // routes it to stopAlarm.
            Intent stopIntent = new Intent(context, BaliCandraForegroundService.class);
            stopIntent.setAction(BaliCandraForegroundService.ACTION_STOP_ACTION);

            PendingIntent stopPendingIntent = PendingIntent.getService(
                    context,
                    0,
                    stopIntent,
                    MiServer.getPendingIntentFlags());
            builder.addAction(R.drawable.ic_close, "Stop", stopPendingIntent);
        }

        return builder.build();
    }

    private void createNotificationChannel() {
        // Below API 26 there are no notification channels, so nothing is created there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    CHANNEL_ID,
                    "Bali Candra Foreground Channel",
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            mNotificationManager.createNotificationChannel(serviceChannel);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        serviceRunning = false;

        // Stops any further minute ticks before the player is released.
        if (scheduler != null) {
            scheduler.shutdownNow();
            scheduler = null;
        }

        destroyPlayer();

        // alarmServiceKeepAlive comes from the last getCurrentAlarm check; when any alarm was
        // enabled, an explicit "restartservice" broadcast goes to ServiceRestarter. The tick only
        // chooses close when the flag is false, so that path sends no restart broadcast.
        if (MiServer.alarmServiceKeepAlive){
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("restartservice");
            broadcastIntent.setClass(this, ServiceRestarter.class);

            this.sendBroadcast(broadcastIntent);
        }
    }

    private String getCurrentDateTime() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date date = new Date();
        return dateFormat.format(date);
    }


    /**
     * Builds a fresh player and starts preparing it without blocking; playback begins in
     * onPrepared, and completion or error both lead to destroyPlayer, so the ringtone plays once.
     */
    private void playAsync() {
        try {
            mHandler.removeCallbacksAndMessages(null); // Remove any pending callbacks
        } catch (Exception e) {
            e.printStackTrace();
        }

        synchronized (mLock) { // Ensure thread safety
            try {
                // Acquire WakeLock
                MiServer.acquireLock(this, this.getClass().getSimpleName());

                mPlayer = new MediaPlayer();
                mPlayer.setOnErrorListener(this);
                mPlayer.setOnPreparedListener(this);
                mPlayer.setOnBufferingUpdateListener(this);
                mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        destroyPlayer();
                    }
                });
                mPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                    @Override
                    public boolean onInfo(MediaPlayer mp, int what, int extra) {
                        Log.v(MiServer.TAG, "Player onInfo(), what:" + what + ", extra:" + extra);
                        return false;
                    }
                });

                // Falls back to reading config when no tick has set the URI yet.
                if (mUriRingtone == null) {
                    MiServer.readAllConfig(context);
                    mUriRingtone = Uri.parse(MiServer.CURRENT_ALARM_RINGTONE_URL != null && !MiServer.CURRENT_ALARM_RINGTONE_URL.isEmpty()
                            ? MiServer.CURRENT_ALARM_RINGTONE_URL : MiServer.userFilesDir(context) + "/ringtone.mp3");
                }

                mPlayer.setDataSource(this, mUriRingtone);
                String currentTrisandyaVolumeEnable = MiServer.getSettings("currentTrisandyaVolumeEnable", "");
                // The device mode is saved before any volume change so destroyPlayer can restore
                // it when the same setting is on.
                if (currentTrisandyaVolumeEnable.equalsIgnoreCase("true")){
                    MiServer.saveDeviceMode(this);

                    // The stream type has to be set before prepareAsync for MediaPlayer to honour
                    // it.
                    mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    AudioManager audio = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);

                    int multiplier = 80;
                    // Example: with a stream maximum of 15, volumeMax is (int)(15 * 0.8) = 12, and
                    // a configured volume factor of 0.5 gives volumeCurrent 6; the player itself
                    // is then set to 0.8 on both channels.
                    int volumeMax = (int)(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * (multiplier * 0.01));
                    int volumeCurrent = (int)(MiServer.CURRENT_ALARM_RINGTONE_VOLUME * volumeMax);

                    // Forces the ringer to normal mode before setting the music stream volume; the
                    // mode saved above lets destroyPlayer undo this.
                    audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                    audio.setStreamVolume(AudioManager.STREAM_MUSIC, volumeCurrent, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                    mPlayer.setVolume(multiplier * 0.01f, multiplier * 0.01f);
                }

                mPlayer.prepareAsync(); // Use prepareAsync to avoid blocking the main thread

            } catch (Exception er) {
                // A failure at any step releases the partly built player, the wake lock and the
                // changed device mode.
                destroyPlayer();
                er.printStackTrace();
            }
        }
    }


    /**
     * Builds and prepares a player only when none exists, blocking the calling thread during
     * prepare, and then starts it; an existing player is simply started again.
     */
    private void play() {
        try {
            // Acquire WakeLock
            MiServer.acquireLock(this, this.getClass().getSimpleName());

            if (mPlayer == null) {
                mPlayer = new MediaPlayer();

                if (mUriRingtone == null) {
                    MiServer.readAllConfig(context);
                    mUriRingtone = Uri.parse(MiServer.CURRENT_ALARM_RINGTONE_URL != null && !MiServer.CURRENT_ALARM_RINGTONE_URL.isEmpty()
                            ? MiServer.CURRENT_ALARM_RINGTONE_URL : MiServer.userFilesDir(context) + "/ringtone.mp3");
                }

                mPlayer.setDataSource(this, mUriRingtone);
                mPlayer.setScreenOnWhilePlaying(true);
                mPlayer.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);

                mPlayer.prepare();
            }

            mPlayer.start();
        } catch (Exception er) {
            MiServer.logv(this, "Error.play: " + er);
            er.printStackTrace();
        }
    }



    /**
     * Undoes playAsync: it restores the device mode when the volume setting is on, resets and
     * releases the player, and releases the wake lock. With no player it only restores the mode
     * and releases the lock, and the finally block nulls mPlayer even when release throws.
     */
    private void destroyPlayer() {
        try {
            // Restore device mode
            String currentTrisandyaVolumeEnable = MiServer.getSettings("currentTrisandyaVolumeEnable", "");
            if (currentTrisandyaVolumeEnable.equalsIgnoreCase("true")){
                MiServer.restoreDeviceMode(this);
            }

            if (mPlayer != null) {
                try {
                    mPlayer.reset();
                    mPlayer.release();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    mPlayer = null;
                }
            }

            // Release WakeLock
            MiServer.releaseLock();

        } catch (Exception er) {
            MiServer.logv(this, "Error.destroyPlayer: "+er);
            er.printStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
        Log.v(MiServer.TAG, "Player onBufferingUpdate():" + percent);
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        destroyPlayer();
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        try {
            mPlayer.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
            mPlayer.start();
        }catch (Exception er) {
            er.printStackTrace();
        }
    }

    /**
     * Reads the static flag, so it works without a service instance.
     */
    public static boolean isServiceRunning() {
        return serviceRunning;
    }

}
