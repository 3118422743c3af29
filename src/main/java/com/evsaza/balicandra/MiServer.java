/*
 * Static helpers behind the app's reminders: they read key=value lines from balicandra.ini under
 * the app data directory, arm AlarmManager broadcasts, and run the checks that post notifications
 * and play sound or vibration. Calendar facts come from the native loadSakaMillis call, whose JSON
 * result drives the Purnama/Tilem, holiday and saka-date reminder checks. Shared mutable state
 * lives in static fields: two MediaPlayers, the saved ringer mode and volume, the ringtone
 * settings, the settings map and one wake lock. updateTodayReminders writes the
 * today_reminders.json cache and arms the next reminder alarm, and findNearbyReminders later
 * matches that cache against the current minute, so the first must run before the second can find
 * anything.
 */
package com.evsaza.balicandra;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every field and method is static, so all callers share one set of players, saved audio state,
 * settings and wake lock; there is no per-instance state.
 */
public class MiServer {
    public static String TAG = "BaliCandra";
    public static final String MEDIA_TYPE_NOTIF = "notif";
    public static final String MEDIA_TYPE_REMINDER = "reminder";
    /**
     * Base id; the ids below are consecutive offsets from it (base+1 to base+10). They serve both
     * as notification ids and as PendingIntent request codes, so each must stay distinct from the
     * others.
     */
    public static int NOTIFY_ID_MAIN = 25426372;
    public static int NOTIFY_ID_UPDATES = NOTIFY_ID_MAIN + 1;
    public static int NOTIFY_ID_PT = NOTIFY_ID_MAIN + 2;
    public static int NOTIFY_ID_OTONAN = NOTIFY_ID_MAIN + 3;
    public static int NOTIFY_ID_RERAINAN = NOTIFY_ID_MAIN + 4;
    public static int NOTIFY_ID_TRISANDYA = NOTIFY_ID_MAIN + 5;
    public static int NOTIFY_ID_TRISANDYA2 = NOTIFY_ID_MAIN + 6;
    public static int NOTIFY_ID_TRISANDYA3 = NOTIFY_ID_MAIN + 7;
    public static int NOTIFY_ID_RERAINAN_ALARM = NOTIFY_ID_MAIN + 8;
    public static int NOTIFY_ID_REMINDER = NOTIFY_ID_MAIN + 9;
    public static int NOTIFY_ID_ALARM_SERVICE = NOTIFY_ID_MAIN + 10;
    public static final String ACTION_UPDATE = "com.examplevendor.balicandra.action.UPDATE";
    public static final String ACTION_SEARCH = "com.examplevendor.balicandra.action.SEARCH";
    /**
     * Alternating off/on durations in milliseconds, starting with a 0 ms wait; the nine entries
     * add up to 2000 ms, and vibrate passes -1, so the pattern plays once without repeating.
     */
    public static final long[] DEFAULT_VIBRATE_PATTERN = {0, 100, 500, 300, 200, 100, 500, 200, 100};
    /**
     * Multiplier on 80% of the music stream's maximum in alarmPlay, loaded from
     * currentTrisandyaVolume; 1.0 keeps the full 80%, and 0.5 halves it.
     */
    public static double CURRENT_ALARM_RINGTONE_VOLUME = 1.0;
    public static int ALARM_PLAY_PERIOD = 20000; //20 detik
    public static long TIME_A_DAY = 86400000; //1000 milis dikali 60, detik dikali 60 menit, menit dikali 24 jam
    /**
     * Player for the trisandya alarm sound, kept between calls so alarmStop and isPlaying can
     * reach it; mediaPlayerNotif below is the separate player for notification and reminder
     * ringtones.
     */
    public static MediaPlayer mediaPlayer = null;
    public static MediaPlayer mediaPlayerNotif = null;
    public static String CURRENT_ALARM_RINGTONE_URL = null;
    public static String CURRENT_ALARM_RINGTONE_NOTIF_URL = null;
    public static PowerManager.WakeLock wakeLock;
    /**
     * Ringer mode and music volume captured by saveDeviceMode before playback raises them, and
     * written back by restoreDeviceMode. alarmPlay and ringtonePlay share this single pair, so
     * whichever save ran last is the state that a restore brings back.
     */
    public static int lastDeviceAudioMode = AudioManager.RINGER_MODE_NORMAL;
    /**
     * Default used only if restoreDeviceMode runs before any save has happened.
     */
    public static int lastDeviceAudioVolume = 15;
    public static boolean CURRENT_ALARM_MEDIA_ENABLED = false;
    public static boolean CURRENT_ALARM_VIBRATE = false;
    /**
     * Set by alarmStartAll to true when at least one trisandya alarm is active and to false when
     * none is.
     */
    public static boolean alarmServiceKeepAlive = true;
    public static String CHANNEL_ID = "bcchannel";
    public static String CHANNEL_NAME = "BaliCandra";
    /**
     * Cached log path, filled on the first logv call that has a non-null context; until then,
     * calls without a context only reach logcat.
     */
    static String errorLogFilepath = null;
    /**
     * Words that mark a name as an Odalan in nameToOtonanOdalan; a word counts only when a space
     * follows it in the name.
     */
    static final String[] odalanDicts = "pura,paibon,padadyan,sanggah,pemerajan,merajan".split(",");
    /**
     * Filled by readAllConfig from every key=value line; readAllConfig never clears it, so a key
     * removed from the file keeps its last value for the life of the process.
     */
    public static Map<String, String> settings = new HashMap<>();
    /**
     * When this is passed to the AES helpers below, SecretKeySpec takes its default-charset bytes,
     * so the byte length must be a valid AES key size (16, 24 or 32 bytes).
     */
    public static String reminderKey = "REPLACE_WITH_24_CHAR_KEY";
    /**
     * Joins the file path, the due date-time and the message in each entry of the
     * today_reminders.json cache.
     */
    public static String reminderDataCacheSeparator = "#";
    /**
     * Only the algorithm is named, so the mode and padding are the provider's defaults; files
     * encrypted and decrypted here round-trip only when both ends use the same defaults.
     */
    public static final String ALGORITHM = "AES";
    public static final String TRANSFORMATION = "AES";

    static {
        // Runs once, when the class is first used, so the native loadSaka and loadSakaMillis
        // methods are linked before any call; an error here stops the class from initialising.
        System.loadLibrary("balicalendar");
    }

    /**
     * Records the ringer mode and the music-stream volume into the static pair so
     * restoreDeviceMode can undo what alarmPlay and ringtonePlay change; any failure is only
     * logged.
     */
    public static void saveDeviceMode(Context context) {
        try {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            lastDeviceAudioMode = audioManager.getRingerMode();
            lastDeviceAudioVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        } catch (Exception ex) {
            logv(context, "Error saveDeviceMode: " + ex);
            ex.printStackTrace();
        }
    }

    /**
     * Writes back the last saved pair with flags 0, so no volume UI or sound accompanies the
     * change; a refused ringer change throws, and the catch only logs it.
     */
    public static void restoreDeviceMode(Context context) {
        try {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            audioManager.setRingerMode(lastDeviceAudioMode);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, lastDeviceAudioVolume, 0);
        } catch (Exception ex) {
            logv(context, "Error restoreDeviceMode: " + ex);
            ex.printStackTrace();
        }
    }

    /**
     * Sends the standard widget-update broadcast, carrying every current widget id, to the
     * provider so that all placed instances redraw at once.
     */
    public static void updateWidget(Context context) {
        Intent intent = new Intent(context, BaliCandraWidget.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName componentName = new ComponentName(context, BaliCandraWidget.class);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        context.sendBroadcast(intent);
    }

    /**
     * Cancels before re-arming, so repeated calls leave a single schedule. The first update is due
     * now and then repeats roughly every 15 minutes; RTC does not wake the device, so updates
     * during sleep wait until it wakes.
     */
    public static void widgetScheduleUpdate(Context context) {
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = widgetGetAlarmIntent(context);
        alarms.cancel(pendingIntent);
        Calendar cal = Calendar.getInstance();
        alarms.setInexactRepeating(AlarmManager.RTC, cal.getTimeInMillis(), AlarmManager.INTERVAL_FIFTEEN_MINUTES, pendingIntent);
    }

    /**
     * Builds the same broadcast as updateWidget with request code 0. Scheduling and clearing both
     * call it so their PendingIntents compare equal and cancel finds the armed one, and
     * FLAG_UPDATE_CURRENT refreshes the stored widget id list each time.
     */
    private static PendingIntent widgetGetAlarmIntent(Context context) {
        Intent intent = new Intent(context, BaliCandraWidget.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName componentName = new ComponentName(context, BaliCandraWidget.class);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        return PendingIntent.getBroadcast(context, 0, intent, getPendingIntentFlags());
    }

    /**
     * Cancels the repeating widget alarm; this relies on widgetGetAlarmIntent producing an intent
     * equal to the one that was scheduled.
     */
    public static void widgetClearUpdate(Context context) {
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = widgetGetAlarmIntent(context);
        alarms.cancel(pendingIntent);
    }

    /**
     * Does nothing on devices without a vibrator; otherwise plays DEFAULT_VIBRATE_PATTERN once,
     * for about two seconds.
     */
    public static void vibrate(Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        boolean canVibrate = vibrator.hasVibrator();
        if (canVibrate) {
            vibrator.vibrate(MiServer.DEFAULT_VIBRATE_PATTERN, -1);
        }
    }


    /**
     * From Android 10 (Q) onward, uses the first app-specific media directory; earlier versions
     * use the directory that getExternalStoragePublicDirectory returns for a null type. In both
     * cases a BaliCandra subfolder is created when it is absent (mkdir makes a single level and
     * its result is ignored), and the path is returned with no trailing slash.
     */
    public static String userFilesDir(Context context) {
        String dirPath;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            dirPath = context.getExternalMediaDirs()[0].getAbsolutePath();
        } else {
            File directory = Environment.getExternalStoragePublicDirectory(null);
            dirPath = directory.getAbsolutePath();
        }
        dirPath = dirPath + "/BaliCandra";
        File dirFile = new File(dirPath);
        if (!dirFile.exists()) {
            dirFile.mkdir();
        }
        return dirPath;
    }

    /**
     * Reports only the trisandya alarm player; a ringtone playing on mediaPlayerNotif does not
     * count.
     */
    public static boolean isPlaying() {
        if (mediaPlayer != null) {
            return mediaPlayer.isPlaying();
        } else {
            return false;
        }
    }

    /**
     * Plays the trisandya alarm sound. Any earlier alarm player is released first, so only one
     * alarm player exists at a time. The source is CURRENT_ALARM_RINGTONE_URL, or ringtone.mp3 in
     * userFilesDir when that is null or empty; any failure is logged and swallowed.
     */
    public static void alarmPlay(Context context) {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }

            if (CURRENT_ALARM_RINGTONE_URL != null && !CURRENT_ALARM_RINGTONE_URL.isEmpty()) {
                mediaPlayer = MediaPlayer.create(context, Uri.parse(CURRENT_ALARM_RINGTONE_URL));
            } else {
                mediaPlayer = MediaPlayer.create(context, Uri.parse(userFilesDir(context) + "/ringtone.mp3"));
            }

            // Saves the current audio state before changing it, so that alarmStop can put it back.
            saveDeviceMode(context);
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // With a stream maximum of 15: 15 * 0.8 = 12, and a volume factor of 0.5 gives (int)
            // 6.0 = 6; each step truncates toward zero.
            int targetVolume = (int) (audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.8);
            int volume = (int) (targetVolume * CURRENT_ALARM_RINGTONE_VOLUME);
            // Forces the normal ringer mode so the alarm is heard even on a silenced or
            // vibrate-only phone; the flag asks the system to drop any queued feedback sound or
            // vibration for this volume change.
            audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);

            // Holds a partial wake lock while playing so the CPU stays awake, and keeps the screen
            // on during playback.
            mediaPlayer.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
            mediaPlayer.setScreenOnWhilePlaying(true);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.start();
        } catch (Exception ex) {
            logv(context, "Error memainkan media: " + ex);
            ex.printStackTrace();
        }
    }

    /**
     * Returns the full track length in milliseconds while the alarm player is playing, not the
     * time left; when the player is idle or absent it returns ALARM_PLAY_PERIOD, 20000 ms.
     */
    public static int alarmDuration() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            return mediaPlayer.getDuration();
        } else {
            return ALARM_PLAY_PERIOD;
        }
    }

    /**
     * Stops the player without releasing it; the next alarmPlay releases it. The audio state is
     * restored only when a player exists.
     */
    public static void alarmStop(Context context) {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            restoreDeviceMode(context);
        }
    }

    /**
     * Rereads balicandra.ini and arms or cancels each of the three trisandya alarms, then starts
     * or stops the alarm service. Hours default to 6, 12 and 18 with minute 0, and slots are
     * inactive unless their Active=true line is present.
     */
    public static void alarmStartAll(Context context) {
        try {
            String content = fileReadAllText(getAppDataDir(context) + "/files/balicandra.ini");
            String[] config = content.split("\n");
            boolean alarm1 = false;
            boolean alarm2 = false;
            boolean alarm3 = false;
            int[] hours = {6, 12, 18};
            int[] minutes = {0, 0, 0};
            String ringtonePath = null;

            for (String configLine : config) {
                // Keys are found with contains, and the value is the text after the first '=',
                // trimmed. A non-numeric value throws NumberFormatException, which skips all the
                // scheduling below because the catch only logs it.
                if (configLine.contains("trisandyaAlarm1Jam")) {
                    String hourText = configLine.substring(configLine.indexOf("=") + 1).trim();
                    hours[0] = Integer.parseInt(hourText);
                } else if (configLine.contains("trisandyaAlarm2Jam")) {
                    String hourText = configLine.substring(configLine.indexOf("=") + 1).trim();
                    hours[1] = Integer.parseInt(hourText);
                } else if (configLine.contains("trisandyaAlarm3Jam")) {
                    String hourText = configLine.substring(configLine.indexOf("=") + 1).trim();
                    hours[2] = Integer.parseInt(hourText);
                } else if (configLine.contains("trisandyaAlarm1Menit")) {
                    String minuteText = configLine.substring(configLine.indexOf("=") + 1).trim();
                    minutes[0] = Integer.parseInt(minuteText);
                } else if (configLine.contains("trisandyaAlarm2Menit")) {
                    String minuteText = configLine.substring(configLine.indexOf("=") + 1).trim();
                    minutes[1] = Integer.parseInt(minuteText);
                } else if (configLine.contains("trisandyaAlarm3Menit")) {
                    String minuteText = configLine.substring(configLine.indexOf("=") + 1).trim();
                    minutes[2] = Integer.parseInt(minuteText);
                } else if (configLine.contains("trisandyaAlarm1Active=true")) {
                    alarm1 = true;
                } else if (configLine.contains("trisandyaAlarm2Active=true")) {
                    alarm2 = true;
                } else if (configLine.contains("trisandyaAlarm3Active=true")) {
                    alarm3 = true;
                } else if (configLine.contains("currentTrisandyaRingtone")) {
                    // Also updates the shared ringtone URL, so a later alarmPlay uses the new file
                    // without rereading the config.
                    ringtonePath = configLine.substring(configLine.indexOf("=") + 1);
                    MiServer.CURRENT_ALARM_RINGTONE_URL = ringtonePath.trim();
                } else if (configLine.contains("currentTrisandyaVolume=")) {
                    String volumeText = configLine.substring(configLine.indexOf("=") + 1);
                    // Parsed the same way as in readAllConfig, so either method leaves
                    // CURRENT_ALARM_RINGTONE_VOLUME current.
                    MiServer.CURRENT_ALARM_RINGTONE_VOLUME = Double.parseDouble(volumeText.trim());
                }
            }

            // Each slot needs its own request code and data URI so its PendingIntent is distinct;
            // with shared codes, arming one slot would replace another.
            int[] requestCodes = {NOTIFY_ID_TRISANDYA, NOTIFY_ID_TRISANDYA2, NOTIFY_ID_TRISANDYA3};
            boolean[] actives = {alarm1, alarm2, alarm3};
            // Each slot is either armed or cancelled, so a slot switched off in the file also
            // loses any alarm left from an earlier call.
            for (int i = 0; i < 3; i++) {
                if (actives[i]) {
                    alarmStart(context, requestCodes[i], hours[i], minutes[i], "bctrisandya", MiAlarmReceiver.class);
                } else {
                    alarmCancel(context, requestCodes[i], "bctrisandya", MiAlarmReceiver.class);
                }
            }

            // The service runs only while at least one slot is active; alarmServiceKeepAlive is
            // updated before the service is stopped or started.
            if (!alarm1 && !alarm2 && !alarm3) {
                alarmServiceKeepAlive = false;
                MainActivity.stopAlarmService(context);
            } else {
                alarmServiceKeepAlive = true;
                MainActivity.startAlarmService(context);
            }
        } catch (Exception ex) {
            logv(context, "Error.alarmStartAll: " + ex);
            ex.printStackTrace();
        }
    }

    public static void alarmCancel(Context context, int requestCode, String scheme, Class<?> receiverClass) {
        Intent intent = new Intent(context, receiverClass);
        intent.setData(Uri.parse(scheme + "://" + requestCode));
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, getPendingIntentFlags());
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarms.cancel(pendingIntent);
    }

    /**
     * Arms a one-shot alarm for the next local hour:minute:00, so each later firing needs a fresh
     * call. Errors are logged and swallowed.
     */
    public static void alarmStart(Context context, int requestCode, int hour, int minute, String scheme, Class<?> receiverClass) {
        try {
            Intent intent = new Intent(context, receiverClass);
            intent.setData(Uri.parse(scheme + "://" + requestCode));
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, getPendingIntentFlags());
            AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(System.currentTimeMillis());
            cal.set(Calendar.HOUR_OF_DAY, hour);
            cal.set(Calendar.MINUTE, minute);
            cal.set(Calendar.SECOND, 0);

            // If the time today has already passed, adds 86,400,000 ms. For example, at 14:30 with
            // hour 6, 06:00 today is in the past, so the alarm lands at 06:00 the next day.
            if (System.currentTimeMillis() > cal.getTimeInMillis()) {
                cal.setTimeInMillis(cal.getTimeInMillis() + TIME_A_DAY);
            }

            long targetTime = cal.getTimeInMillis();

            // On Android 12 (S) and later, exact alarms need permission; without it, set()
            // schedules an inexact alarm that the system may defer.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (alarms.canScheduleExactAlarms()) {
                    alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, targetTime, pendingIntent);
                } else {
                    alarms.set(AlarmManager.RTC_WAKEUP, targetTime, pendingIntent);
                }
            } else {
                alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, targetTime, pendingIntent);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            logv(context, "Error.alarmStart: " + ex);
        }
    }

    /**
     * Reads the current sound and vibration settings and acts on the media type, which is matched
     * with contains. MEDIA_TYPE_NOTIF uses the taskbar-notification vibrate and ringtone switches,
     * and MEDIA_TYPE_REMINDER uses the reminder switches. Any failure is logged.
     */
    public static void alarmPlayMediaVibrate(Context context, String mediaType) {
        try {
            String content = fileReadAllText(getAppDataDir(context) + "/files/balicandra.ini");
            String[] config = content.split("\n");
            String currentRingtone = "";
            String currentRingtoneReminder = "";
            boolean ringtoneEnable = false;
            boolean ringtoneReminderEnable = false;
            boolean reminderVibrateEnable = false;
            boolean vibrateEnable = false;
            boolean ttsEnable = false;
            boolean ttsReminderEnable = false;
            boolean ttsPlayRingtoneEnable = false;

            for (String configLine : config) {
                // With the '=' included, this does not match the currentRingtoneReminder= line, so
                // the two ringtone paths stay apart; it also refreshes the shared notification
                // ringtone URL.
                if (configLine.contains("currentRingtone=")) {
                    currentRingtone = configLine.substring(configLine.indexOf("=") + 1);
                    currentRingtone = currentRingtone.trim();
                    MiServer.CURRENT_ALARM_RINGTONE_NOTIF_URL = currentRingtone;
                } else if (configLine.contains("currentRingtoneReminder=")) {
                    currentRingtoneReminder = configLine.substring(configLine.indexOf("=") + 1);
                    currentRingtoneReminder = currentRingtoneReminder.trim();
                } else if (configLine.contains("taskBarNotificationsRingtoneEnable=true")) {
                    ringtoneEnable = true;
                } else if (configLine.contains("reminderRingtoneEnable=true")) {
                    ringtoneReminderEnable = true;
                } else if (configLine.contains("reminderVibrateEnable=true")) {
                    reminderVibrateEnable = true;
                } else if (configLine.contains("taskBarNotificationsVibrateEnable=true")) {
                    vibrateEnable = true;
                } else if (configLine.contains("handsfreeModeEnabled=true")) {
                    ttsEnable = true;
                } else if (configLine.contains("handsfreeReadReminders=true")) {
                    ttsReminderEnable = true;
                } else if (configLine.contains("handsfreePlayRingtoneReminders=true")) {
                    ttsPlayRingtoneEnable = true;
                }
            }

            if (mediaType.contains(MEDIA_TYPE_NOTIF)) {
                if (vibrateEnable) {
                    vibrate(context);
                }

                if (ringtoneEnable) {
                    ringtonePlay(context, currentRingtone);
                }

            } else if (mediaType.contains(MEDIA_TYPE_REMINDER)) {
                // Vibration for reminders is not gated on MainActivity.isRunning; only the
                // ringtone below is.
                if (reminderVibrateEnable) {
                    vibrate(context);
                }

                //jika aplikasi tidak sedang running
                if (ringtoneReminderEnable && !MainActivity.isRunning) {
                    ringtonePlay(context, currentRingtoneReminder);
                }
            }
        } catch (Exception ex) {
            logv(context, "Error.alarmPlayMediaVibrate: " + ex);
            ex.printStackTrace();
        }
    }

    /**
     * Plays a notification or reminder ringtone on its own player, separate from the alarm player,
     * so both can exist together. An empty or null path falls back to ringtone.mp3 in
     * userFilesDir, and any failure is logged.
     */
    public static void ringtonePlay(Context context, String ringtonePath) {
        try {
            if (mediaPlayerNotif != null) {
                mediaPlayerNotif.release();
            }

            if (ringtonePath != null && !ringtonePath.isEmpty()) {
                mediaPlayerNotif = MediaPlayer.create(context, Uri.parse(ringtonePath));
            } else {
                mediaPlayerNotif = MediaPlayer.create(context, Uri.parse(userFilesDir(context) + "/ringtone.mp3"));
            }

            saveDeviceMode(context);
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // Uses a fixed 70% with no volume factor: a stream maximum of 15 gives 10.5, truncated
            // to 10.
            int targetVolume = (int) (audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.7);
            audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, targetVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
            mediaPlayerNotif.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayerNotif.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);

            // A freshly created player is prepared but not yet playing, so this check passes right
            // after create.
            if (!mediaPlayerNotif.isPlaying()) {
                mediaPlayerNotif.start();
            }
        } catch (Exception ex) {
            logv(context, "Error.ringtonePlay: " + ex);
            ex.printStackTrace();
        }
    }

    /**
     * Stops the ringtone without releasing it (the next ringtonePlay releases it) and restores the
     * saved audio state.
     */
    public static void ringtoneStop(Context context) {
        if (mediaPlayerNotif != null) {
            mediaPlayerNotif.stop();
            restoreDeviceMode(context);
        }
    }

    /**
     * Rereads the taskbar-notification time and arms or cancels the single daily notification
     * alarm (scheme bcnotif). The -1 defaults act as markers for a missing setting.
     */
    public static void alarmNotifStartAll(Context context) {
        try {
            int hour = -1;
            int minute = -1;
            boolean isEnabled = false;
            String content = fileReadAllText(getAppDataDir(context) + "/files/balicandra.ini");
            String[] config = content.split("\n");

            for (String configLine : config) {
                if (configLine.contains("taskBarNotificationsEveryHour")) {
                    String hourText = configLine.substring(configLine.indexOf("=") + 1).trim();
                    hour = Integer.parseInt(hourText);
                } else if (configLine.contains("taskBarNotificationsEveryMinute")) {
                    String minuteText = configLine.substring(configLine.indexOf("=") + 1).trim();
                    minute = Integer.parseInt(minuteText);
                } else if (configLine.contains("taskBarNotificationsEnable=true")) {
                    isEnabled = true;
                } else if (configLine.contains("currentRingtone")) {
                    CURRENT_ALARM_RINGTONE_NOTIF_URL = configLine.substring(configLine.indexOf("=") + 1);
                    CURRENT_ALARM_RINGTONE_NOTIF_URL = CURRENT_ALARM_RINGTONE_NOTIF_URL.trim();
                }
            }

            // A disabled switch or a missing hour or minute cancels the alarm. For example,
            // EveryHour=7, EveryMinute=30 with the switch on arms a daily alarm at 07:30.
            if (!isEnabled || hour < 0 || minute < 0) {
                alarmCancel(context, NOTIFY_ID_RERAINAN_ALARM, "bcnotif", MiAlarmNotifReceiver.class);
            } else {
                alarmStart(context, NOTIFY_ID_RERAINAN_ALARM, hour, minute, "bcnotif", MiAlarmNotifReceiver.class);
            }
        } catch (Exception ex) {
            logv(context, "Error.alarmNotifStartAll: " + ex);
            ex.printStackTrace();
        }
    }

    /**
     * Removes the posted notification with this id; errors are printed but not logged to the file.
     */
    public static void hideNotification(Context context, int notifyId) {
        try {
            NotificationManager notifManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notifManager.cancel(notifyId);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Posts, or replaces, the notification with this id. A tap opens MainActivity, and a
     * swipe-away goes to a dismiss receiver chosen by the id.
     */
    public static void showNotification(Context context, int notifyId, String title, String message) {
        NotificationManager notifManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder;

        // From Android 8 (O) onward a channel is required; creating it again with the same id
        // keeps the existing channel rather than adding a new one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = NotificationChannelHelper.createChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            notifManager.createNotificationChannel(channel);
            builder = new NotificationCompat.Builder(context, CHANNEL_ID);
        } else {
            builder = new NotificationCompat.Builder(context);
        }

        Intent intent = new Intent(context, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front instead of
        // stacking a new copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, getPendingIntentFlags());
        // The three trisandya ids go to MiAlarmNotifDismissReceiver, and every other id goes to
        // MiAlarmNotifDismissReceiverRerainan.
        boolean isTrisandya = notifyId == NOTIFY_ID_TRISANDYA || notifyId == NOTIFY_ID_TRISANDYA2 || notifyId == NOTIFY_ID_TRISANDYA3;
        Intent intentDismiss = new Intent(context, isTrisandya ? MiAlarmNotifDismissReceiver.class : MiAlarmNotifDismissReceiverRerainan.class);
        // Both dismiss variants use request code NOTIFY_ID_RERAINAN; they differ only by their
        // target class, which is enough to keep them as separate PendingIntents.
        PendingIntent pendingIntentDismiss = PendingIntent.getBroadcast(context, NOTIFY_ID_RERAINAN, intentDismiss, getPendingIntentFlags());

        builder.setSmallIcon(R.drawable.ic_notification);
        builder.setContentTitle(title);
        builder.setContentText(message);
        builder.setContentIntent(pendingIntent);
        builder.setDeleteIntent(pendingIntentDismiss);
        // The notification disappears when tapped, and setDeleteIntent fires only when the user
        // swipes it away.
        builder.setAutoCancel(true);
        builder.setWhen(System.currentTimeMillis());
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));

        if (notifyId == NOTIFY_ID_OTONAN) {
            builder.setColor(Color.parseColor("#2196F3")); //biru
        } else if (notifyId == NOTIFY_ID_TRISANDYA || notifyId == NOTIFY_ID_TRISANDYA2 || notifyId == NOTIFY_ID_TRISANDYA3
                || notifyId == NOTIFY_ID_REMINDER) {
            builder.setColor(Color.parseColor("#FF9800")); // kuning
        } else {
            builder.setColor(Color.parseColor("#F44336")); //merah
        }
        notifManager.notify(notifyId, builder.build());
    }

    /**
     * Returns an empty string on failure, so the paths built from it then begin at "/files/...".
     */
    public static String getAppDataDir(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.dataDir;
        } catch (Exception ex) {
            logv(context, "Error.getAppDataDir: " + ex);
            ex.printStackTrace();
            return "";
        }
    }

    /**
     * Writes to logcat and also appends a timestamped line to files/errors.log. Failures while
     * writing the file are printed only, so logging never throws to its caller.
     */
    public static void logv(Context context, String message) {
        Log.v(TAG, message);
        try {
            // The path is computed once and reused. A null context before the first cache means
            // the message goes to logcat only.
            if (errorLogFilepath == null) {
                if (context == null) {
                    return;
                } else {
                    errorLogFilepath = getAppDataDir(context) + "/files/errors.log";
                }
            }

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            String currentDateAndTime = sdf.format(new Date());
            File logFile = new File(errorLogFilepath);

            if (!logFile.exists()) {
                logFile.createNewFile();
            }

            // Appends while the file is at most 100000 bytes. Once it grows past that, the next
            // write opens the file without append, which truncates it to the single new line.
            boolean isAppend = logFile.length() <= 100000;
            FileWriter writer = new FileWriter(logFile, isAppend);
            writer.append(currentDateAndTime + ": " + message).append("\n");
            writer.flush();
            writer.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Convenience overload; see the File version.
     */
    public static String fileReadAllText(String path) throws Exception {
        File file = new File(path);
        return fileReadAllText(file);
    }

    /**
     * Returns "" for a missing file. Otherwise every line gets a trailing '\n', so a file holding
     * "a\nb" returns "a\nb\n", and an existing empty file returns "". Read errors propagate to the
     * caller.
     */
    public static String fileReadAllText(File file) throws Exception {
        if (!file.exists()) {
            return "";
        }

        StringBuilder contentBuilder = new StringBuilder();
        BufferedReader br = new BufferedReader(new FileReader(file));
        String line;

        while ((line = br.readLine()) != null) {
            contentBuilder.append(line).append('\n');
        }

        br.close();
        return contentBuilder.toString();
    }

    /**
     * Convenience overload; see the File version.
     */
    public static void fileWriteAsText(String filePath, String content) throws Exception {
        File file = new File(filePath);
        fileWriteAsText(file, content);
    }

    /**
     * Replaces the whole file content, because FileWriter without append truncates. Characters are
     * encoded with the platform default charset.
     */
    public static void fileWriteAsText(File file, String content) throws Exception {
        if (!file.exists()) {
            file.createNewFile();
        }

        FileWriter writer = new FileWriter(file);
        writer.append(content);
        writer.flush();
        writer.close();
    }

    /**
     * Shows a "Checking..." placeholder first and then either replaces it with the prayer reminder
     * or removes it. The notifTrisandya.info file stores the last slot announced, so each slot
     * notifies only once.
     */
    public static void notifyTrisandya(Context context) {
        try {
            showNotification(context, NOTIFY_ID_TRISANDYA, "Trisandya", "Checking...");
            Calendar cal = Calendar.getInstance();
            int currentHour = cal.get(Calendar.HOUR_OF_DAY);

            // Only the exact hours 6, 12 and 18 count; at any other hour, including a trisandya
            // alarm set for 06:30 that fires at 06:30, the placeholder is hidden.
            if (currentHour == 6 || currentHour == 12 || currentHour == 18) {
                String content = "";
                String filePath = getAppDataDir(context) + "/files/notifTrisandya.info";
                content = fileReadAllText(filePath).trim();

                // The slot is the date, a space and the hour, for example the date followed by "
                // 18", so a second trigger within the same hour finds the same slot and hides the
                // notification.
                String currentSlot = new SimpleDateFormat("yyyy-MM-dd ").format(cal.getTime()) + currentHour;

                if (content.isEmpty() || !content.equals(currentSlot)) {
                    showNotification(context, NOTIFY_ID_TRISANDYA, "Trisandya", "Ayo sembahyang!");
                    fileWriteAsText(filePath, currentSlot);
                } else {
                    hideNotification(context, NOTIFY_ID_TRISANDYA);
                }
            } else {
                hideNotification(context, NOTIFY_ID_TRISANDYA);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the word to put in front of a name. It returns "Odalan" when the name contains one
     * of odalanDicts followed by a space, "Otonan" otherwise, and "" when the chosen word is
     * already in the name. For example, "Pura Dalem" gives "Odalan", "Made" gives "Otonan", and
     * "Otonan Made" gives "".
     */
    public static String nameToOtonanOdalan(String name) {
        String nameLower = name.toLowerCase();

        for (String odalanDict : odalanDicts) {
            if (nameLower.contains(odalanDict + " ")) {
                if (nameLower.contains("odalan")) {
                    return "";
                } else {
                    return "Odalan";
                }
            }
        }

        if (nameLower.contains("otonan")) {
            return "";
        } else {
            return "Otonan";
        }
    }

    /**
     * Returns the labelled names whose otonan1 or otonan2 falls on today's date; only the
     * yyyy-MM-dd parts are compared. Each cache file must be a JSON object with otonan1, otonan2
     * (yyyy-MM-dd HH:mm:ss) and nama.
     */
    public static List<String> findOtonanToday(Context context) {
        List<String> result = new ArrayList<>();

        try {
            String cachePath = getAppDataDir(context) + "/files/otoncache";
            File cacheDir = new File(cachePath);
            File[] otoncache = cacheDir.listFiles();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            SimpleDateFormat sdfDateOnly = new SimpleDateFormat("yyyy-MM-dd");

            // A missing cache directory makes listFiles return null, so requireNonNull throws and
            // the method returns an empty list. A broken file ends the loop, keeping only the
            // matches found before it.
            for (int i = 0; i < Objects.requireNonNull(otoncache).length; i++) {
                String filep = otoncache[i].getAbsolutePath();
                String file = fileReadAllText(filep);
                JSONObject fileData = new JSONObject(file);
                Date dateOtonan1 = sdf.parse(fileData.getString("otonan1"));
                String dateOtonan1Str = sdfDateOnly.format(dateOtonan1);
                Date dateOtonan2 = sdf.parse(fileData.getString("otonan2"));
                String dateOtonan2Str = sdfDateOnly.format(dateOtonan2);
                Calendar cal = Calendar.getInstance();
                Date todayDate = cal.getTime();
                String todayDateStr = sdfDateOnly.format(todayDate);

                if (dateOtonan1Str.equalsIgnoreCase(todayDateStr) || dateOtonan2Str.equalsIgnoreCase(todayDateStr)) {
                    String nama = fileData.getString("nama");
                    // The prefix and name are joined with a space and then trimmed, so an empty
                    // prefix leaves just the name.
                    result.add((nameToOtonanOdalan(nama) + " " + nama).trim());
                }
            }
        } catch (Exception ex) {
            logv(context, "ERROR findOtonanToday: " + ex);
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * Notifies about otonan2 dates from today up to taskBarNotificationsDaysBefore days ahead,
     * then plays the notification sound or vibration. It does nothing when taskbar notifications
     * are switched off.
     */
    public static void findNearbyOtonan(Context context) {
        try {
            String content = fileReadAllText(getAppDataDir(context) + "/files/balicandra.ini");

            // The check runs on the whole file text, so the switch line may appear anywhere in it.
            if (!content.contains("taskBarNotificationsEnable=true")) {
                return;
            }

            String[] linesConf = content.split("\n");
            int nextDaysNotifyValue = 0;

            // Only the first matching line is read; with no such line the window is 0, which means
            // today only.
            for (String lineConf : linesConf) {
                if (lineConf.contains("taskBarNotificationsDaysBefore")) {
                    String nextDaysNotifyValueStr = lineConf.substring(lineConf.indexOf("=") + 1).trim();
                    nextDaysNotifyValue = Integer.parseInt(nextDaysNotifyValueStr);
                    break;
                }
            }

            String cachePath = getAppDataDir(context) + "/files/otoncache";
            File cacheDir = new File(cachePath);
            File[] otoncache = cacheDir.listFiles();
            List<String> notifMessage = new ArrayList<>();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            for (int i = 0; i < Objects.requireNonNull(otoncache).length; i++) {
                String filep = otoncache[i].getAbsolutePath();
                String file = fileReadAllText(filep);
                JSONObject fileData = new JSONObject(file);
                Date dateOtonan2 = sdf.parse(fileData.getString("otonan2"));
                Calendar calDateOtonan2 = Calendar.getInstance();
                calDateOtonan2.setTime(dateOtonan2);
                calDateOtonan2.set(Calendar.HOUR_OF_DAY, 0);
                calDateOtonan2.set(Calendar.MINUTE, 0);
                calDateOtonan2.set(Calendar.SECOND, 0);
                calDateOtonan2.set(Calendar.MILLISECOND, 0);
                Calendar calToday = Calendar.getInstance();
                calToday.set(Calendar.HOUR_OF_DAY, 0);
                calToday.set(Calendar.MINUTE, 0);
                calToday.set(Calendar.SECOND, 0);
                calToday.set(Calendar.MILLISECOND, 0);
                // Both dates are set to midnight, so the division counts whole days. For example,
                // otonan2 three days ahead gives 3, which produces "... 3 hari lagi!"; a past date
                // gives a negative number and is skipped.
                long nDays = (calDateOtonan2.getTimeInMillis() - calToday.getTimeInMillis()) / TIME_A_DAY;

                if (nDays >= 0 && nDays <= nextDaysNotifyValue) {
                    String nama = fileData.getString("nama");
                    String namaOtonOdalan = (nameToOtonanOdalan(nama) + " " + nama).trim();

                    if (nDays == 0) {
                        notifMessage.add(namaOtonOdalan + " hari ini!");
                    } else if (nDays == 1) {
                        notifMessage.add(namaOtonOdalan + " besok!");
                    } else {
                        notifMessage.add(namaOtonOdalan + " " + nDays + " hari lagi!");
                    }
                }
            }

            // One match shows its own text; several matches show only a count summary under the
            // same id, which replaces any earlier otonan notification.
            if (notifMessage.size() == 1) {
                String title = "Otonan/Odalan";
                String msg = notifMessage.get(0);
                showNotification(context, NOTIFY_ID_OTONAN, title, msg);
            } else if (notifMessage.size() > 1) {
                String title = "Otonan/Odalan";
                String msg = "Ada " + notifMessage.size() + " otonan/odalan yang perlu dilihat!";
                showNotification(context, NOTIFY_ID_OTONAN, title, msg);
            }

            if (notifMessage.size() > 0) {
                alarmPlayMediaVibrate(context, MiServer.MEDIA_TYPE_NOTIF);
            }
        } catch (Exception ex) {
            logv(context, "ERROR findNearbyOtonan: " + ex);
            ex.printStackTrace();
        }
    }

    /**
     * Scans from today through taskBarNotificationsDaysBefore days ahead using the native
     * calendar. It finds the first Purnama/Tilem (penanggal 15) and the first day with holidays,
     * skipping any names the user has unchecked, and posts one notification for each along with
     * the notification sound.
     */
    public static void findNearbyRerainan(Context context) {
        if (!loadNativeLibrary()) {
            logv(context, "ERROR: findNearbyRerainan native library access!");
            return;
        }

        try {
            String content = fileReadAllText(getAppDataDir(context) + "/files/balicandra.ini");

            if (!content.contains("taskBarNotificationsEnable=true")) {
                return;
            }

            String[] linesConf = content.split("\n");
            int nextDaysNotifyValue = 0;

            for (String lineConf : linesConf) {
                if (lineConf.contains("taskBarNotificationsDaysBefore")) {
                    String nextDaysNotifyValueStr = lineConf.substring(lineConf.indexOf("=") + 1).trim();
                    nextDaysNotifyValue = Integer.parseInt(nextDaysNotifyValueStr);
                    break;
                }
            }

            List<String> rerainanNonAktif = new ArrayList<>();
            String filePathNotifFilters = getAppDataDir(context) + "/files/notificationfilters.json";
            String jsonNotifFilters = fileReadAllText(filePathNotifFilters);

            // notificationfilters.json is an array of objects with nama and checked; only the
            // unchecked names are collected.
            if (!jsonNotifFilters.isEmpty()) {
                JSONArray filtersData = new JSONArray(jsonNotifFilters);
                for (int i = 0; i < filtersData.length(); i++) {
                    JSONObject singleFilter = filtersData.getJSONObject(i);
                    boolean checked = singleFilter.getBoolean("checked");

                    if (!checked) {
                        String namaRerainan = singleFilter.getString("nama");
                        // Names are normalised by lower-casing, removing "rerainan" and trimming,
                        // so "Rerainan X" and "X" both become "x"; the holiday names are
                        // normalised the same way before they are compared.
                        rerainanNonAktif.add(namaRerainan.toLowerCase().replace("rerainan", "").trim());
                    }
                }
            }

            boolean isPangelong;
            Calendar calendar = Calendar.getInstance();
            String notifPT = "";
            String notifPTTitle = "";
            String notifRR = "";
            String notifRRTitle = "";

            // The window covers N+1 days, including today. The calendar keeps the current time of
            // day and advances by one day per pass.
            for (int j = 0; j <= nextDaysNotifyValue; j++) {
                long currentDateMili = calendar.getTimeInMillis();
                JSONObject dateData = new JSONObject(loadSakaMillis(currentDateMili));

                // Only the first penanggal-15 day is kept; once notifPT holds text, later days are
                // not checked for it.
                if (notifPT.isEmpty()) {
                    int day = dateData.getInt("penanggal");

                    // isPangelong 1 means Tilem and 0 means Purnama. For example, penanggal 15 two
                    // days ahead gives the title Purnama and the text "2 hari lagi!".
                    if (day == 15) {
                        isPangelong = dateData.getInt("isPangelong") == 1;
                        notifPTTitle = isPangelong ? "Tilem" : "Purnama";
                        notifPT = "pt";
                    }

                    if (!notifPT.isEmpty()) {
                        if (j == 0) { //today
                            notifPT = "Hari ini!";
                        } else if (j == 1) { //tomorrow
                            notifPT = "Besok!";
                        } else {
                            notifPT = j + " hari lagi!";
                        }
                    }
                }

                // A disabled Purnama or Tilem is cleared here, which empties notifPT again so a
                // later day in the window can still be picked up.
                if (rerainanNonAktif.contains(notifPTTitle.toLowerCase())) {
                    notifPT = "";
                    notifPTTitle = "";
                }

                // Only the first day that yields at least one remaining holiday name is used. If
                // every name that day was filtered out, the joined text is empty and the search
                // continues on the next day.
                if (notifRR.isEmpty()) {
                    JSONArray jsonHarirayaData = dateData.getJSONArray("namaBaliHolidays");
                    if (jsonHarirayaData.length() > 0) {
                        StringBuilder currentNotifRR = new StringBuilder();

                        for (int k = 0; k < jsonHarirayaData.length(); k++) {
                            String namaRR = jsonHarirayaData.getString(k);

                            // skip the Purnama/Tilem entry already notified separately and disabled rerainan
                            if ((notifPTTitle.isEmpty() || !namaRR.contains(notifPTTitle))
                                    && !rerainanNonAktif.contains(namaRR.toLowerCase().replace("rerainan", "").trim())) {
                                if (currentNotifRR.length() > 0) {
                                    currentNotifRR.append(", ");
                                }

                                currentNotifRR.append(namaRR);
                            }
                        }

                        // The joined list of names becomes the title, and notifRR is then
                        // overwritten with the relative-day text.
                        notifRR = currentNotifRR.toString();
                        notifRRTitle = notifRR;
                    }

                    if (!notifRR.isEmpty()) {
                        if (j == 0) { //today
                            notifRR = "Selamat hari raya!";
                        } else if (j == 1) { //tomorrow
                            notifRR = "Besok!";
                        } else {
                            notifRR = j + " hari lagi!";
                        }
                    }
                }
                calendar.add(Calendar.DAY_OF_MONTH, 1);
            }

            if (!notifPT.isEmpty()) {
                showNotification(context, NOTIFY_ID_PT, notifPTTitle, notifPT);
            }

            if (!notifRR.isEmpty()) {
                showNotification(context, NOTIFY_ID_RERAINAN, notifRRTitle, notifRR);
            }

            // A single sound or vibration covers both notifications.
            if (!notifRR.isEmpty() || !notifPT.isEmpty()) {
                alarmPlayMediaVibrate(context, MiServer.MEDIA_TYPE_NOTIF);
            }
        } catch (Exception ex) {
            logv(context, "ERROR findNearbyRerainan: " + ex);
            ex.printStackTrace();
        }
    }

    /**
     * Posts the toast to the main looper, so the method can be called from background threads. The
     * toast itself is shown later, outside this try block.
     */
    public static void showToast(Context context, String message, int duration) {
        try {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> {
                // UI Code goes here
                Toast.makeText(context, message, duration).show();
            });
        } catch (Exception ex) {
            logv(context, "ERROR: showToast!" + ex);
            ex.printStackTrace();
        }
    }

    /**
     * Toggles trisandya playback through BaliCandraForegroundService. If the service is not
     * running it is started with the play action; if it is playing it is sent the stop action;
     * otherwise it is sent the play action.
     */
    public static void toggleAlarmTrisandya(Context context) {
        try {
            if (!BaliCandraForegroundService.isServiceRunning()) {
                Intent intent = new Intent(context, BaliCandraForegroundService.class);
                intent.setAction(BaliCandraForegroundService.ACTION_PLAY_ACTION);

                // From Android 8 (O) onward the service is started as a foreground service, posted
                // to the main thread.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // UI Code goes here
                            ContextCompat.startForegroundService(context, intent);
                        }
                    });
                } else {
                    context.startService(intent);
                }
            } else if (BaliCandraForegroundService.isPlaying()) {
                Intent intent = new Intent(context, BaliCandraForegroundService.class);
                intent.setAction(BaliCandraForegroundService.ACTION_STOP_ACTION);
                // Request code 0 with FLAG_UPDATE_CURRENT, so the stop and play branches reuse one
                // PendingIntent slot whose action is replaced each time.
                PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, getPendingIntentFlags());
                pendingIntent.send();
            } else {
                Intent intent = new Intent(context, BaliCandraForegroundService.class);
                intent.setAction(BaliCandraForegroundService.ACTION_PLAY_ACTION);
                PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, getPendingIntentFlags());
                pendingIntent.send();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reloads the trisandya ringtone, volume, media and vibrate switches into the static fields,
     * copies every plain key=value line into settings, and then adds the saved trisandya status.
     */
    public static void readAllConfig(Context context) {
        try {
            String content = fileReadAllText(getAppDataDir(context) + "/files/balicandra.ini");
            String[] config = content.split("\n");
            // The two switches are reset first, so a line that is missing or no longer true leaves
            // them off.
            MiServer.CURRENT_ALARM_MEDIA_ENABLED = false;
            MiServer.CURRENT_ALARM_VIBRATE = false;

            for (String configLine : config) {
                if (configLine.contains("currentTrisandyaRingtone=")) {
                    MiServer.CURRENT_ALARM_RINGTONE_URL = configLine.substring(configLine.indexOf("=") + 1);
                    MiServer.CURRENT_ALARM_RINGTONE_URL = MiServer.CURRENT_ALARM_RINGTONE_URL.trim();
                } else if (configLine.contains("currentTrisandyaVolume=")) {
                    configLine = configLine.substring(configLine.indexOf("=") + 1);
                    MiServer.CURRENT_ALARM_RINGTONE_VOLUME = Double.parseDouble(configLine.trim());
                } else if (configLine.contains("trisandyaAlarmMediaPlayEnable=true")) {
                    MiServer.CURRENT_ALARM_MEDIA_ENABLED = true;
                } else if (configLine.contains("trisandyaAlarmVibrateEnable=true")) {
                    MiServer.CURRENT_ALARM_VIBRATE = true;
                }

                // Only lines that split into exactly two parts are stored. "a=b" is stored,
                // "a=b=c" gives 3 parts and "a=" gives 1 part (split drops trailing empty
                // strings), so neither of those is stored.
                String[] keyvalue = configLine.trim().split("=");
                if (keyvalue.length == 2) {
                    settings.put(keyvalue[0], keyvalue[1]);
                }
            }

            // May store null when reading the status file fails.
            settings.put("currentAlarmTrisandya", currentAlarmTrisandyaStatus(context));
        } catch (Exception ex) {
            ex.printStackTrace();
            logv(context, "Error.readAllConfig: " + ex);
        }
    }

    /**
     * Returns defaultValue when the key is absent or holds null; settings is only filled after
     * readAllConfig has run.
     */
    public static String getSettings(String key, String defaultValue) {
        String value = settings.get(key);
        return value == null ? defaultValue : value;
    }

    /**
     * Overwrites trisandya_current.txt with the status; errors are printed only.
     */
    public static void saveCurrentAlarmTrisandyaStatus(Context context, String status) {
        String filePath = getAppDataDir(context) + "/files/trisandya_current.txt";

        try {
            MiServer.fileWriteAsText(filePath, status);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the trimmed content, "" when the file does not exist, and null only when reading
     * throws.
     */
    public static String currentAlarmTrisandyaStatus(Context context) {
        String filePath = getAppDataDir(context) + "/files/trisandya_current.txt";
        try {
            return MiServer.fileReadAllText(filePath).trim();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Fires the first cached reminder due in the current minute. Entries come from
     * updateTodayReminders; the "yyyy-MM-dd HH:mm" of now is searched for inside each entry, whose
     * stored time also has seconds.
     */
    public static void findNearbyReminders(Context context) {
        String filesPath = context.getFilesDir().getAbsolutePath();

        try {
            SimpleDateFormat sdfDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            Calendar now = Calendar.getInstance();
            String jsonReminders = fileReadAllText(filesPath + "/today_reminders.json");
            // A missing cache file reads as "", and new JSONArray("") throws, so the catch only
            // logs.
            JSONArray remindersData = new JSONArray(jsonReminders);

            for (int i = 0; i < remindersData.length(); i++) {
                String jsonReminder = remindersData.getString(i);
                if (jsonReminder.contains(sdfDateTime.format(now.getTime()))) {
                    // Parts are the path, the date-time and the message. For example,
                    // ".../a.reminder#<date> 07:30:00#Call home" shows "Call home." A '#' inside
                    // the message cuts it off at that point.
                    String[] jsonReminderParts = jsonReminder.split(MiServer.reminderDataCacheSeparator);
                    if (jsonReminderParts.length >= 3) {
                        String title = "Alarm Pengingat";
                        String msg = jsonReminderParts[2] + ".";
                        showNotification(context, NOTIFY_ID_REMINDER, title, msg);
                        alarmPlayMediaVibrate(context, MiServer.MEDIA_TYPE_REMINDER);
                    }
                    // Stops after the first entry for this minute, even if it has fewer than three
                    // parts and posted nothing.
                    break;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            logv(context, "Error.findNearbyReminders: " + ex);
        }
    }

    /**
     * Rebuilds today's reminder cache from every enabled .reminder file in reminders-v2. Each kept
     * entry is a reminder still due later today, and the earliest future time arms the next
     * reminder alarm. When nothing is due later, the alarm is set for 23:59.
     */
    public static void updateTodayReminders(Context context) {
        if (!loadNativeLibrary()) {
            logv(context, "ERROR: updateTodayReminders native library access!");
            return;
        }

        int nextHourAlarm = 23;
        int nextMinuteAlarm = 59;

        try {
            JSONArray reminders = new JSONArray();
            String filesPath = context.getFilesDir().getAbsolutePath();
            File[] remindersList = new File(filesPath + "/reminders-v2").listFiles();
            Calendar todayDateCal = Calendar.getInstance();
            int todayHour = todayDateCal.get(Calendar.HOUR_OF_DAY);
            int todayMinute = todayDateCal.get(Calendar.MINUTE);
            // Times are compared as minutes since midnight, so 08:15 becomes 495.
            int todayMinutesTotal = todayHour * 60 + todayMinute;
            // Starts at 1439 (23:59) and shrinks to the smallest positive gap found. For example,
            // at 08:15 reminders at 09:00 (gap 45) and 12:30 (gap 255) leave 45, so the alarm is
            // set for 09:00.
            int min = 60 * 24 - 1;
            // The native calendar data for today is fetched once and shared by the sakadate and
            // rerainan checks.
            JSONObject nativeDate = new JSONObject(MiServer.loadSakaMillis(todayDateCal.getTimeInMillis())); //native call

            boolean isPangelong = nativeDate.getInt("isPangelong") == 1;

            for (File file : Objects.requireNonNull(remindersList)) {
                //check only files, not directory
                if (file.isDirectory()) {
                    continue;
                }

                String strFullFilename = file.getAbsolutePath();

                // The path only has to contain ".reminder" somewhere, not end with it.
                if (strFullFilename.indexOf(".reminder") < 0) {
                    continue;
                }

                // a broken reminder file is logged and skipped
                try {
                    String jsonContent = fileReadAllText(file);
                    JSONObject obj = new JSONObject(jsonContent);

                    // A missing "enabled" key counts as enabled.
                    if (obj.has("enabled") && !obj.getBoolean("enabled")) {
                        continue;
                    }

                    // All six fields are read whatever the type, so a file missing any of them
                    // throws and is skipped by the catch below.
                    String start = obj.getString("start");
                    String type = obj.getString("type");
                    String every = obj.getString("every");
                    int everyTime = obj.getInt("every_time");
                    JSONArray days = obj.getJSONArray("days");
                    String message = obj.getString("message");
                    String startRerainan = "";

                    if (obj.has("start_rerainan")) {
                        startRerainan = obj.getString("start_rerainan");
                    }

                    SimpleDateFormat sdfDateTimeSeconds = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    SimpleDateFormat sdfDateOnly = new SimpleDateFormat("yyyy-MM-dd");
                    SimpleDateFormat sdfTimeOnlySeconds = new SimpleDateFormat("HH:mm:ss");
                    SimpleDateFormat sdfMonthDay = new SimpleDateFormat("MM-dd");
                    Date startDate = sdfDateTimeSeconds.parse(start);
                    Calendar startCal = Calendar.getInstance();
                    startCal.setTime(startDate);
                    int startHour = startCal.get(Calendar.HOUR_OF_DAY);
                    int startMinute = startCal.get(Calendar.MINUTE);
                    int startAtMinuteTotal = startHour * 60 + startMinute;
                    // Only the hour and minute of start matter for the daily-style types; the date
                    // part is used by once, weekly, monthly, annually and the "other" rules.
                    int diffWithTodayMinutes = startAtMinuteTotal - todayMinutesTotal; // + = future, - = past

                    // once
                    if (type.equalsIgnoreCase("once")) {
                        // Due only on start's own date and while now is still before the full
                        // start timestamp.
                        if (sdfDateOnly.format(todayDateCal.getTime()).equalsIgnoreCase(sdfDateOnly.format(startCal.getTime()))
                                && todayDateCal.getTimeInMillis() < startCal.getTimeInMillis()) {
                            reminders.put(strFullFilename + reminderDataCacheSeparator + start + reminderDataCacheSeparator + message);

                            if (diffWithTodayMinutes > 0 && min > diffWithTodayMinutes) {
                                min = diffWithTodayMinutes;
                                nextHourAlarm = startCal.get(Calendar.HOUR_OF_DAY);
                                nextMinuteAlarm = startCal.get(Calendar.MINUTE);
                            }
                        }
                    } else if (type.equalsIgnoreCase("sakadate")) { //sakadate
                        // start_sakadate is an array of {name, value} pairs, and every pair must
                        // match today. A pair matches when native key "nama"+name equals value.
                        // Otherwise, for Pangelong or Penanggal, value must equal the name, a
                        // space and today's penanggal, in the matching half. For example,
                        // {Penanggal, "Penanggal 5"} matches when penanggal is 5 and isPangelong
                        // is 0.
                        JSONArray startSakadate = obj.getJSONArray("start_sakadate");
                        if (startSakadate.length() > 0) {
                            // every saka date criteria must match today
                            int matchCount = 0;

                            for (int j = 0; j < startSakadate.length(); j++) {
                                JSONObject criteria = startSakadate.getJSONObject(j);
                                String criteriaName = criteria.getString("name");
                                String criteriaValue = criteria.getString("value");
                                String nativeKey = "nama" + criteriaName;

                                if (nativeDate.has(nativeKey) && nativeDate.getString(nativeKey).equalsIgnoreCase(criteriaValue)) {
                                    matchCount++;
                                } else if (criteriaName.equalsIgnoreCase("Pangelong")) {
                                    if (isPangelong && (criteriaName + " " + nativeDate.getString("penanggal")).equalsIgnoreCase(criteriaValue)) {
                                        matchCount++;
                                    }
                                } else if (criteriaName.equalsIgnoreCase("Penanggal") && !isPangelong
                                        && (criteriaName + " " + nativeDate.getString("penanggal")).equalsIgnoreCase(criteriaValue)) {
                                    matchCount++;
                                }
                            }

                            // An empty start_sakadate never reaches this check, because of the
                            // length test above. Due entries use today's date with start's time.
                            if (matchCount == startSakadate.length() && todayMinutesTotal < startAtMinuteTotal) {
                                reminders.put(strFullFilename + reminderDataCacheSeparator + sdfDateOnly.format(todayDateCal.getTime()) + " " + sdfTimeOnlySeconds.format(startCal.getTime()) + reminderDataCacheSeparator + message);

                                if (diffWithTodayMinutes > 0 && min > diffWithTodayMinutes) {
                                    min = diffWithTodayMinutes;
                                    nextHourAlarm = startCal.get(Calendar.HOUR_OF_DAY);
                                    nextMinuteAlarm = startCal.get(Calendar.MINUTE);
                                }
                            }
                        }
                    } else if (type.equalsIgnoreCase("rerainan")) { //rerainan
                        JSONArray jsonHarirayaData = nativeDate.getJSONArray("namaBaliHolidays");
                        if (jsonHarirayaData.length() > 0) {
                            for (int k = 0; k < jsonHarirayaData.length(); k++) {
                                String namaRR = jsonHarirayaData.getString(k);

                                // The first holiday whose lower-cased name contains start_rerainan
                                // decides, so only a lower-case start_rerainan can match. The ""
                                // default is contained in every name, so it matches the first
                                // holiday of any holiday day.
                                if (namaRR.toLowerCase().contains(startRerainan)) {
                                    if (todayMinutesTotal < startAtMinuteTotal) {
                                        reminders.put(strFullFilename
                                                + reminderDataCacheSeparator
                                                + sdfDateOnly.format(todayDateCal.getTime())
                                                + " "
                                                + sdfTimeOnlySeconds.format(startCal.getTime())
                                                + reminderDataCacheSeparator
                                                + message);

                                        if (diffWithTodayMinutes > 0 && min > diffWithTodayMinutes) {
                                            min = diffWithTodayMinutes;
                                            nextHourAlarm = startCal.get(Calendar.HOUR_OF_DAY);
                                            nextMinuteAlarm = startCal.get(Calendar.MINUTE);
                                        }
                                    }
                                    break;
                                }
                            }
                        }
                    } else if (type.equalsIgnoreCase("daily")) {  //every day
                        // Due every day, as long as the start time has not yet passed today.
                        if (todayMinutesTotal < startAtMinuteTotal) {
                            reminders.put(strFullFilename + reminderDataCacheSeparator + sdfDateOnly.format(todayDateCal.getTime()) + " " + sdfTimeOnlySeconds.format(startCal.getTime()) + reminderDataCacheSeparator + message);

                            if (diffWithTodayMinutes > 0 && min > diffWithTodayMinutes) {
                                min = diffWithTodayMinutes;
                                nextHourAlarm = startCal.get(Calendar.HOUR_OF_DAY);
                                nextMinuteAlarm = startCal.get(Calendar.MINUTE);
                            }
                        }
                    } else if (type.equalsIgnoreCase("weekly")) {  //same day of week
                        // Due on start's weekday; DAY_OF_WEEK follows the device calendar, so
                        // Sunday is 1.
                        if (todayDateCal.get(Calendar.DAY_OF_WEEK) == startCal.get(Calendar.DAY_OF_WEEK)
                                && todayMinutesTotal < startAtMinuteTotal) {
                            reminders.put(strFullFilename + reminderDataCacheSeparator + sdfDateOnly.format(todayDateCal.getTime()) + " " + sdfTimeOnlySeconds.format(startCal.getTime()) + reminderDataCacheSeparator + message);

                            if (diffWithTodayMinutes > 0 && min > diffWithTodayMinutes) {
                                min = diffWithTodayMinutes;
                                nextHourAlarm = startCal.get(Calendar.HOUR_OF_DAY);
                                nextMinuteAlarm = startCal.get(Calendar.MINUTE);
                            }
                        }
                    } else if (type.equalsIgnoreCase("monthly")) {  //same day of month
                        // Due on start's day of month; a start on the 31st never matches in
                        // shorter months.
                        if (todayDateCal.get(Calendar.DAY_OF_MONTH) == startCal.get(Calendar.DAY_OF_MONTH)
                                && todayMinutesTotal < startAtMinuteTotal) {
                            reminders.put(strFullFilename + reminderDataCacheSeparator + sdfDateOnly.format(todayDateCal.getTime()) + " " + sdfTimeOnlySeconds.format(startCal.getTime()) + reminderDataCacheSeparator + message);

                            if (diffWithTodayMinutes > 0 && min > diffWithTodayMinutes) {
                                min = diffWithTodayMinutes;
                                nextHourAlarm = startCal.get(Calendar.HOUR_OF_DAY);
                                nextMinuteAlarm = startCal.get(Calendar.MINUTE);
                            }
                        }
                    } else if (type.equalsIgnoreCase("annually")) {  //same month and day
                        // Due when the month and day match start's, compared as MM-dd text.
                        if (sdfMonthDay.format(todayDateCal.getTime()).equalsIgnoreCase(sdfMonthDay.format(startCal.getTime()))
                                && todayMinutesTotal < startAtMinuteTotal) {
                            reminders.put(strFullFilename + reminderDataCacheSeparator + sdfDateOnly.format(todayDateCal.getTime()) + " " + sdfTimeOnlySeconds.format(startCal.getTime()) + reminderDataCacheSeparator + message);

                            if (diffWithTodayMinutes > 0 && min > diffWithTodayMinutes) {
                                min = diffWithTodayMinutes;
                                nextHourAlarm = startCal.get(Calendar.HOUR_OF_DAY);
                                nextMinuteAlarm = startCal.get(Calendar.MINUTE);
                            }
                        }
                    } else if (type.equalsIgnoreCase("other")) {

                        if (every.equalsIgnoreCase("day")) {  //every n days
                            // An every_time of 1 behaves like daily; values below 1 fall into
                            // neither branch and never fire.
                            if (everyTime == 1) {
                                if (todayMinutesTotal < startAtMinuteTotal) {
                                    reminders.put(strFullFilename + reminderDataCacheSeparator + sdfDateOnly.format(todayDateCal.getTime()) + " " + sdfTimeOnlySeconds.format(startCal.getTime()) + reminderDataCacheSeparator + message);

                                    if (diffWithTodayMinutes > 0 && min > diffWithTodayMinutes) {
                                        min = diffWithTodayMinutes;
                                        nextHourAlarm = startCal.get(Calendar.HOUR_OF_DAY);
                                        nextMinuteAlarm = startCal.get(Calendar.MINUTE);
                                    }
                                }
                            } else if (everyTime > 1) {
                                long diff = todayDateCal.getTimeInMillis() - startCal.getTimeInMillis();
                                // Adding the minute gap moves now to today's start time, so total
                                // counts whole days from start. For example, start 10 days ago at
                                // 09:00, now 08:00: diff = 10 days minus 1 hour, plus 60 minutes
                                // gives exactly 10 days, and with every_time 5, 10 % 5 = 0, so it
                                // is due at 09:00.
                                long total = Math.round((diff + TimeUnit.MINUTES.toMillis(diffWithTodayMinutes)) / (double) TimeUnit.DAYS.toMillis(1));

                                if (diff > 0 && (total % everyTime == 0 || everyTime == 1)
                                        && todayMinutesTotal < startAtMinuteTotal) {
                                    reminders.put(strFullFilename + reminderDataCacheSeparator + sdfDateOnly.format(todayDateCal.getTime()) + " " + sdfTimeOnlySeconds.format(startCal.getTime()) + reminderDataCacheSeparator + message);

                                    if (diffWithTodayMinutes > 0 && min > diffWithTodayMinutes) {
                                        min = diffWithTodayMinutes;
                                        nextHourAlarm = startCal.get(Calendar.HOUR_OF_DAY);
                                        nextMinuteAlarm = startCal.get(Calendar.MINUTE);
                                    }
                                }
                            }
                        } else if (every.equalsIgnoreCase("week")) {  //selected days, every n weeks
                            // days holds weekday indexes where 0 is Sunday (DAY_OF_WEEK minus 1).
                            // The reminder is due when today is listed and the week count from
                            // start is a multiple of every_time.
                            for (int j = 0; j < days.length(); j++) {
                                long weeks = weeksDiff(startCal, todayDateCal);
                                int todayDayIndex = todayDateCal.get(Calendar.DAY_OF_WEEK) - 1;

                                if (days.getInt(j) == todayDayIndex && (weeks % everyTime == 0 || everyTime == 1)
                                        && todayMinutesTotal < startAtMinuteTotal) {
                                    reminders.put(strFullFilename + reminderDataCacheSeparator + sdfDateOnly.format(todayDateCal.getTime()) + " " + sdfTimeOnlySeconds.format(startCal.getTime()) + reminderDataCacheSeparator + message);

                                    if (diffWithTodayMinutes > 0 && min > diffWithTodayMinutes) {
                                        min = diffWithTodayMinutes;
                                        nextHourAlarm = startCal.get(Calendar.HOUR_OF_DAY);
                                        nextMinuteAlarm = startCal.get(Calendar.MINUTE);
                                    }
                                }
                            }
                        } else if (every.equalsIgnoreCase("month")) {  //every n months
                            // Requires the same day of month; the month count comes from
                            // monthsDiff, which ignores days. For example, start in month 1 and
                            // today in month 4 with every_time 3 gives 3 % 3 = 0, so it is due.
                            if (startCal.get(Calendar.DAY_OF_MONTH) == todayDateCal.get(Calendar.DAY_OF_MONTH)) {
                                int months = monthsDiff(startCal, todayDateCal);

                                if (months >= 0 && (months % everyTime == 0 || everyTime == 1)
                                        && todayMinutesTotal < startAtMinuteTotal) {
                                    reminders.put(strFullFilename + reminderDataCacheSeparator + sdfDateOnly.format(todayDateCal.getTime()) + " " + sdfTimeOnlySeconds.format(startCal.getTime()) + reminderDataCacheSeparator + message);

                                    if (diffWithTodayMinutes > 0 && min > diffWithTodayMinutes) {
                                        min = diffWithTodayMinutes;
                                        nextHourAlarm = startCal.get(Calendar.HOUR_OF_DAY);
                                        nextMinuteAlarm = startCal.get(Calendar.MINUTE);
                                    }
                                }
                            }
                        } else if (every.equalsIgnoreCase("year")) {  //every n years
                            // Requires the same MM-dd; years is the plain difference of the year
                            // fields. For example, a gap of 4 years with every_time 2 is due.
                            String monthDayStart = sdfMonthDay.format(startCal.getTime());
                            String monthDayToday = sdfMonthDay.format(todayDateCal.getTime());

                            if (monthDayToday.equalsIgnoreCase(monthDayStart)) {
                                int years = todayDateCal.get(Calendar.YEAR) - startCal.get(Calendar.YEAR);

                                if (years >= 0 && (years % everyTime == 0 || everyTime == 1)
                                        && todayMinutesTotal < startAtMinuteTotal) {
                                    reminders.put(strFullFilename + reminderDataCacheSeparator + sdfDateOnly.format(todayDateCal.getTime()) + " " + sdfTimeOnlySeconds.format(startCal.getTime()) + reminderDataCacheSeparator + message);

                                    if (diffWithTodayMinutes > 0 && min > diffWithTodayMinutes) {
                                        min = diffWithTodayMinutes;
                                        nextHourAlarm = startCal.get(Calendar.HOUR_OF_DAY);
                                        nextMinuteAlarm = startCal.get(Calendar.MINUTE);
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    logv(context, "Error.updateTodayReminders: " + ex);
                }
            }

            //update alarm for next reminder
            MiServer.alarmStart(context, NOTIFY_ID_REMINDER, nextHourAlarm, nextMinuteAlarm, "bcreminder", MiAlarmReminderReceiver.class);
            // Written after the alarm is armed. It replaces the whole previous cache, so the file
            // lists only entries due later today. If anything above throws outside the per-file
            // catch, the old cache stays.
            fileWriteAsText(filesPath + "/today_reminders.json", reminders.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
            logv(context, "Error2.updateTodayReminders: " + ex);
        }
    }

    /**
     * Counts whole weeks from start to end. end is first moved to start's weekday within its own
     * Sunday-first week, then the day count is truncated and divided by 7, rounding up. For
     * example, start Monday and end Wednesday 16 days later: moved back 2 days to 14 days, or 13
     * days 23 hours, which truncates to 13; both give 2. A null argument returns -1.
     */
    public static long weeksDiff(Calendar startCal, Calendar endCal) {
        if (startCal == null) {
            return -1;
        }

        if (endCal == null) {
            return -1;
        }

        Calendar alignedEndCal = Calendar.getInstance();
        alignedEndCal.setTimeInMillis(endCal.getTimeInMillis());

        int endDayOfWeek = endCal.get(Calendar.DAY_OF_WEEK);
        int targetDayOfWeek = startCal.get(Calendar.DAY_OF_WEEK);
        int endDayOfMonth = endCal.get(Calendar.DAY_OF_MONTH);

        // A lenient Calendar rolls a day of month below 1 or past the month's end into the
        // adjacent month.
        alignedEndCal.set(Calendar.DAY_OF_MONTH, endDayOfMonth + (targetDayOfWeek - endDayOfWeek));

        long diff = alignedEndCal.getTimeInMillis() - startCal.getTimeInMillis();
        long diffInDays = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
        return (long) Math.ceil(((double) diffInDays) / 7);
    }

    /**
     * Counts calendar-month steps, ignoring the days. For example, month index 10 of year Y to
     * month index 1 of year Y+1 gives 12 - 10 + 1 = 3. A null argument returns -1.
     */
    public static int monthsDiff(Calendar startCal, Calendar endCal) {
        if (startCal == null) {
            return -1;
        }

        if (endCal == null) {
            return -1;
        }

        int diffYear = endCal.get(Calendar.YEAR) - startCal.get(Calendar.YEAR);
        return diffYear * 12 - startCal.get(Calendar.MONTH) + endCal.get(Calendar.MONTH);
    }

    /**
     * Encrypts the whole input file into outputFile; see doCrypto.
     */
    public static void encrypt(String key, File inputFile, File outputFile)
            throws Exception {
        doCrypto(Cipher.ENCRYPT_MODE, key, inputFile, outputFile);
    }

    /**
     * Decrypts the whole input file into outputFile; see doCrypto.
     */
    public static void decrypt(String key, File inputFile, File outputFile)
            throws Exception {
        doCrypto(Cipher.DECRYPT_MODE, key, inputFile, outputFile);
    }

    /**
     * Reads the whole input into one array sized by the file length, runs it through a single
     * doFinal, and overwrites the output file. Any failure, including a wrong key length or bad
     * padding, is rethrown wrapped in a generic Exception whose cause is the original.
     */
    public static void doCrypto(int cipherMode, String key, File inputFile, File outputFile) throws Exception {
        try {
            SecretKeySpec secretKey = new SecretKeySpec(key.getBytes(), ALGORITHM);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(cipherMode, secretKey);

            FileInputStream inputStream = new FileInputStream(inputFile);
            byte[] inputBytes = new byte[(int) inputFile.length()];
            inputStream.read(inputBytes);
            inputStream.close();

            byte[] outputBytes = cipher.doFinal(inputBytes);

            FileOutputStream outputStream = new FileOutputStream(outputFile);
            outputStream.write(outputBytes);

            outputStream.close();

        } catch (Exception ex) {
            throw new Exception("Error encrypting/decrypting file", ex);
        }
    }

    /**
     * Decrypts a file into a UTF-8 string held in memory. It returns "" on any failure, and the
     * failure is logged with a null context, so it reaches errors.log only once logv has cached
     * its path.
     */
    public static String decryptFile(String key, File file) {
        try {
            SecretKeySpec secretKey = new SecretKeySpec(key.getBytes(), ALGORITHM);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, secretKey);

            FileInputStream inputStream = new FileInputStream(file);
            byte[] inputBytes = new byte[(int) file.length()];
            inputStream.read(inputBytes);
            inputStream.close();

            byte[] outputBytes = cipher.doFinal(inputBytes);

            return new String(outputBytes, StandardCharsets.UTF_8);
        } catch (Exception ex) {
            ex.printStackTrace();
            logv(null, "Error encrypting/decrypting file: " + ex);
        }

        return "";
    }

    /**
     * Takes a date string and returns calendar data computed by the native library.
     */
    public static native String loadSaka(String strDate);

    /**
     * Takes epoch milliseconds. Callers parse the result as a JSON object and read penanggal,
     * isPangelong, namaBaliHolidays and nama-prefixed fields.
     */
    public static native String loadSakaMillis(long millis);

    /**
     * Returns false only when loading throws an Error such as UnsatisfiedLinkError; the caller
     * then logs and skips its native work. It writes to logcat only.
     */
    public static boolean loadNativeLibrary() {
        try {
            System.loadLibrary("balicalendar");
        } catch (Error ex) {
            Log.v(TAG, "ERROR: Loading native library. " + ex);
            ex.printStackTrace();
            return false;
        }

        return true;
    }

    //TEST CALL
    public static void testCallNative() {
        // "hh" is the 12-hour field, so an afternoon time is passed with hours 01 to 12; the
        // native result is discarded.
        String strDate = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss").format(new Date());
        loadSaka(strDate); //native call
    }

    /**
     * Starts MiService as a plain background service; a refusal by the system is only logged to
     * logcat.
     */
    public static void startService(Context context) {
        try {
            Intent miService = new Intent(context, MiService.class);
            context.startService(miService);
        } catch (Exception ex) {
            Log.v(TAG, "Error.startService.MiService: " + ex);
            ex.printStackTrace();
        }
    }

    /**
     * Returns the 32-character lowercase hex MD5 of the UTF-8 bytes of the input, or "" if the
     * digest is unavailable.
     */
    public static String md5(String input) {
        try {
            // Create MessageDigest instance for MD5
            MessageDigest md = MessageDigest.getInstance("MD5");

            // Add input bytes to digest
            byte[] messageDigest = md.digest(input.getBytes(StandardCharsets.UTF_8));

            // Convert the byte to hex format
            StringBuilder sb = new StringBuilder();

            for (byte b : messageDigest) {
                // OR-ing 0x100 forces three hex digits, and substring(1, 3) keeps the last two,
                // which preserves the leading zero: the byte 0x0A gives "10a" and then "0a".
                sb.append(Integer.toHexString((b & 0xFF) | 0x100).substring(1, 3));
            }

            return sb.toString();
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Acquires a new partial wake lock with no timeout. Each call replaces the static reference,
     * so releaseLock can only reach the most recent lock.
     */
    public static void acquireLock(Context context, String reason) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, reason);
        wakeLock.acquire();
    }

    /**
     * Releases only a lock that is still held, and clears the reference so a second call does
     * nothing.
     */
    public static void releaseLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    /**
     * Every PendingIntent in this class is built with these flags. UPDATE_CURRENT replaces the
     * extras of a matching intent, and IMMUTABLE supplies the mutability flag that Android 12 and
     * later require.
     */
    public static int getPendingIntentFlags() {
        return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    }
}
