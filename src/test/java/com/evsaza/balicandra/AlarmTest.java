/*
 * Drives the app's alarm, notice, reminder, cache and keep-alive paths under Robolectric as the
 * host would. Each test writes settings and data files, then calls a MiServer scheduling entry
 * point or builds a service itself. It then fires the scheduled alarm and checks notifications,
 * vibration, playback and the alarms set again. Helpers read a notification back as "title: text",
 * register a playable ringtone, find and deliver the alarm set for a receiver, and poll for work
 * done on a service thread. The base class's noon clock is what makes the expected times hold,
 * such as the 12:0 ringing minute and the 18:00 next Trisandya.
 */
package com.evsaza.balicandra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

/** Jobs 21 to 26: alarms, notifications, reminders, the cache and the services behind them. */
public class AlarmTest extends AppTestBase {

    /**
     * Robolectric's shadow of this manager is where the tests read posted notifications back from.
     */
    NotificationManager notifications() {
        return app.getSystemService(NotificationManager.class);
    }

    /**
     * Returns null when nothing is posted under the id, otherwise title and text joined by ": ",
     * so a test can compare one string. A missing extra would appear as the word null.
     */
    String text(int id) {
        Notification n = shadowOf(notifications()).getNotification(id);
        return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    /** A ringtone file the device can play. */
    String ringtone() throws Exception {
        // The file's bytes are not real audio. Registering it with ShadowMediaPlayer as a 20000 ms
        // clip with no preparation delay is what lets the app's player open and start it.
        File file = new File(app.getCacheDir(), "gong.mp3");
        MiServer.fileWriteAsText(file, "mp3");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(file.getPath())), new ShadowMediaPlayer.MediaInfo(20000, 0));
        return file.getPath();
    }

    /** The host fires the alarm set for this receiver. */
    BroadcastReceiver.PendingResult fire(String receiver) throws Exception {
        // Walks the scheduled alarms in the shadow's order and delivers only the first whose saved
        // intent names the receiver. If several alarms target one receiver, the later ones are not
        // fired.
        for (ScheduledAlarm a : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            Intent intent = shadowOf(a.operation).getSavedIntent();
            if (intent.getComponent().getShortClassName().equals(receiver)) {
                return deliver(intent);
            }
        }
        // Reached only when no scheduled alarm targets the receiver, so the test fails here
        // instead of with a null result.
        throw new AssertionError("no alarm for " + receiver);
    }

    /** Waits for the service's minute check, which runs on its own thread. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 50 ms for at most 200 rounds, about 10 s, and returns quietly on timeout.
        // Callers therefore check the condition again with an assertion.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) Thread.sleep(50);
    }

    /**
     * The alarm is set for the current hour and minute, which the base class puts at 12:00. The
     * service should therefore ring at its first minute check.
     */
    @Test
    public void trisandyaAlarmRingsOnceAtItsMinuteAndStops() throws Exception {
        Calendar now = Calendar.getInstance();
        write("balicandra.ini", "trisandyaAlarm2Active=true\ntrisandyaAlarm2Jam=" + now.get(Calendar.HOUR_OF_DAY)
                + "\ntrisandyaAlarm2Menit=" + now.get(Calendar.MINUTE) + "\ntrisandyaAlarmVibrateEnable=true\n"
                + "trisandyaAlarmMediaPlayEnable=true\ncurrentTrisandyaRingtone=" + ringtone() + "\n");
        MiServer.alarmStartAll(app);
        // Idling the main looper lets the start request run, so the started service can be taken
        // from the shadow's queue.
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(".BaliCandraForegroundService", start.getComponent().getShortClassName());

        ServiceController<BaliCandraForegroundService> service = Robolectric.buildService(BaliCandraForegroundService.class, start).create();
        // String.valueOf turns a missing notification into "null", so the wait keeps polling
        // instead of throwing.
        await(() -> String.valueOf(text(MiServer.NOTIFY_ID_ALARM_SERVICE)).endsWith(BaliCandraForegroundService.ALARM_INFO_TRISANDYA));
        shadowOf(Looper.getMainLooper()).idle();
        // The current-alarm file holds the date plus hour and minute without zero padding, so noon
        // is written as 12:0.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(now.getTime()) + " 12:0", read("trisandya_current.txt").trim());
        assertArrayEquals(MiServer.DEFAULT_VIBRATE_PATTERN, shadowOf(app.getSystemService(Vibrator.class)).getPattern());
        assertTrue(BaliCandraForegroundService.isPlaying());
        Notification ringing = shadowOf(notifications()).getNotification(MiServer.NOTIFY_ID_ALARM_SERVICE);
        assertEquals(BaliCandraForegroundService.ALARM_INFO_TRISANDYA, ringing.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Stop", ringing.actions[0].title);
        assertNull(BaliCandraForegroundService.getCurrentAlarm()); // once a minute

        // Replays the Stop action's saved intent into the running service as a start command. That
        // stops playback and restores the default service text.
        service.withIntent(shadowOf(ringing.actions[0].actionIntent).getSavedIntent()).startCommand(0, 2);
        assertFalse(BaliCandraForegroundService.isPlaying());
        assertEquals("Layanan Alarm Bali Candra: " + BaliCandraForegroundService.ALARM_INFO_DEFAULT, text(MiServer.NOTIFY_ID_ALARM_SERVICE));

        // the next day the same minute rings again
        TimeZone.setDefault(new SimpleTimeZone(TimeZone.getDefault().getRawOffset() + 86400000, "Besok"));
        // Shifting the default zone a whole day ahead keeps the same local minute but on the next
        // date. The once-per-minute record then no longer matches, and the alarm counts as current
        // again. The base class restores the saved zone after the test.
        assertEquals(BaliCandraForegroundService.ACTION_PLAY_ACTION, BaliCandraForegroundService.getCurrentAlarm());
    }

    /**
     * Checks that a service started with no active alarm stops itself and sends no restart
     * broadcast when destroyed, unlike the run with an alarm on later in the test.
     */
    @Test
    public void trisandyaServiceClosesWithoutAlarmsAndIsRestartedWhileOneIsOn() throws Exception {
        write("balicandra.ini", "trisandyaAlarm1Active=false\n"); // no ringtone chosen yet
        ServiceController<BaliCandraForegroundService> idle = Robolectric.buildService(BaliCandraForegroundService.class).create();
        await(() -> shadowOf(idle.get()).isStoppedBySelf());
        assertTrue(shadowOf(idle.get()).isStoppedBySelf());
        idle.destroy();
        // An empty broadcast list here is also why the restart intent checked below can be taken
        // at index 0.
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());

        // Alarm 3 at 18:05 should yield exactly one one-shot alarm (interval 0) for the Trisandya
        // receiver, with that alarm's notify id in its data URI.
        write("balicandra.ini", "trisandyaAlarm3Active=true\ntrisandyaAlarm3Jam=18\ntrisandyaAlarm3Menit=5\n"
                + "trisandyaAlarmVibrateEnable=true\ncurrentTrisandyaRingtone=" + ringtone() + "\n");
        MiServer.alarmStartAll(app);
        shadowOf(Looper.getMainLooper()).idle();
        String alarm = ".MiAlarmReceiver bctrisandya://" + MiServer.NOTIFY_ID_TRISANDYA3 + " 0";
        assertEquals(List.of(alarm), AppStartTest.alarms(app));
        Calendar at = Calendar.getInstance();
        // Formatting the trigger time in the noon-offset default zone shows the local minute the
        // alarm was set for.
        at.setTimeInMillis(shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm().getTriggerAtMs());
        assertEquals("18:05", new SimpleDateFormat("HH:mm").format(at.getTime()));
        Intent start = shadowOf(app).getNextStartedService();
        ServiceController<BaliCandraForegroundService> kept = Robolectric.buildService(BaliCandraForegroundService.class, start).create();
        assertTrue(BaliCandraForegroundService.isServiceRunning());
        // Destroying the service while an alarm is on is expected to broadcast restartservice.
        // Delivering that broadcast starts the service again.
        kept.destroy(); // killed by the system
        Intent restart = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("restartservice", restart.getAction());
        deliver(restart);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(".BaliCandraForegroundService", shadowOf(app).getNextStartedService().getComponent().getShortClassName());

        // with the service down the alarm vibrates, and sets itself again 10 s later, holding the broadcast till then
        BroadcastReceiver.PendingResult broadcast = fire(".MiAlarmReceiver");
        assertArrayEquals(MiServer.DEFAULT_VIBRATE_PATTERN, shadowOf(app.getSystemService(Vibrator.class)).getPattern());
        // The receiver kept its pending result, so deliver did not finish it and it stays open
        // until the receiver's delayed step.
        assertFalse(shadowOf(broadcast).getFuture().isDone());
        // The alarms are cleared first, so an alarm seen after ten seconds must have been set
        // again by the receiver, not left over from before.
        shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(List.of(alarm), AppStartTest.alarms(app));
        assertTrue(shadowOf(broadcast).getFuture().isDone());

        // swiping the Trisandya notice stops the sound and sets the alarms again
        MiServer.alarmPlay(app);
        // Posting the notice directly gives it the delete intent that a user swipe would send.
        MiServer.showNotification(app, MiServer.NOTIFY_ID_TRISANDYA, "Trisandya", "Ayo sembahyang!");
        deliver(shadowOf(shadowOf(notifications()).getNotification(MiServer.NOTIFY_ID_TRISANDYA).deleteIntent).getSavedIntent());
        assertFalse(MiServer.isPlaying());
        assertNull(text(MiServer.NOTIFY_ID_TRISANDYA));

        write("balicandra.ini", "trisandyaAlarm3Active=false\n");
        // With every alarm off, starting all alarms again is expected to leave none scheduled.
        MiServer.alarmStartAll(app);
        assertTrue(AppStartTest.alarms(app).isEmpty());
    }

    /**
     * Checks the daily check set for 7:30, which looks 30 days ahead. The otonan entry's second
     * date, three days from now, falls inside that window.
     */
    @Test
    public void otonanAndRerainanNoticesComeAtTheDailyCheck() throws Exception {
        write("balicandra.ini", "taskBarNotificationsEnable=true\ntaskBarNotificationsEveryHour=7\n"
                + "taskBarNotificationsEveryMinute=30\ntaskBarNotificationsDaysBefore=30\n"
                + "taskBarNotificationsVibrateEnable=true\ntaskBarNotificationsRingtoneEnable=true\ncurrentRingtone=" + ringtone() + "\n");
        Calendar in3Days = Calendar.getInstance();
        in3Days.add(Calendar.DATE, 3);
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(in3Days.getTime());
        write("otoncache/1.json", "{\"nama\":\"Pura Desa\",\"otonan1\":\"2000-01-01 00:00:00\",\"otonan2\":\"" + date + "\"}");
        // Only the Purnama filter is checked, so the pattern below expects a Purnama notice.
        write("notificationfilters.json", "[{\"nama\":\"Tilem\",\"checked\":false},{\"nama\":\"Purnama\",\"checked\":true}]");

        MiServer.alarmNotifStartAll(app);
        // The earliest scheduled alarm here is the daily check, formatted as unpadded hour and
        // minute in local time.
        ScheduledAlarm check = shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(check.getTriggerAtMs());
        assertEquals("7:30", at.get(Calendar.HOUR_OF_DAY) + ":" + at.get(Calendar.MINUTE));
        BroadcastReceiver.PendingResult broadcast = fire(".MiAlarmNotifReceiver");
        // The receiver holds its broadcast open until ten seconds of looper time pass.
        assertFalse(shadowOf(broadcast).getFuture().isDone());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(shadowOf(broadcast).getFuture().isDone());

        assertEquals("Otonan/Odalan: Odalan Pura Desa 3 hari lagi!", text(MiServer.NOTIFY_ID_OTONAN));
        // The regex accepts all three wordings because the next Purnama depends on the real date
        // the test runs on.
        assertTrue(text(MiServer.NOTIFY_ID_PT), text(MiServer.NOTIFY_ID_PT).matches("Purnama: (Hari ini|Besok|\\d+ hari lagi)!"));
        assertTrue(text(MiServer.NOTIFY_ID_RERAINAN) != null);
        assertArrayEquals(MiServer.DEFAULT_VIBRATE_PATTERN, shadowOf(app.getSystemService(Vibrator.class)).getPattern());
        assertTrue(MiServer.mediaPlayerNotif.isPlaying());

        // The rerainan dismiss receiver stops the notification player. After ten seconds of looper
        // time the daily rerainan alarm is set again, even though the list was cleared.
        deliver(new Intent(app, MiAlarmNotifDismissReceiverRerainan.class));
        assertFalse(MiServer.mediaPlayerNotif.isPlaying());
        shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(AppStartTest.alarms(app).contains(".MiAlarmNotifReceiver bcnotif://" + MiServer.NOTIFY_ID_RERAINAN_ALARM + " 0"));
    }

    /**
     * Builds one reminder JSON with an empty days list. The extra text is appended raw before the
     * closing brace, so it must begin with a comma, as every caller's string does.
     */
    String reminder(String start, String type, String every, int everyTime, String message, String extra) {
        return "{\"start\":\"" + start + "\",\"type\":\"" + type + "\",\"every\":\"" + every + "\",\"every_time\":" + everyTime
                + ",\"days\":[],\"message\":\"" + message + "\"" + extra + "}";
    }

    /**
     * Each reminder has one repeat rule and is dated so that it falls on today. Lewat is earlier
     * today at 11:00 and Mati is disabled, so neither may be listed.
     */
    @Test
    public void remindersOfTodayAreListedAndRingAtTheirMinute() throws Exception {
        Calendar now = Calendar.getInstance();
        String today = new SimpleDateFormat("yyyy-MM-dd").format(now.getTime());
        Calendar weekAgo = (Calendar) now.clone();
        weekAgo.add(Calendar.DATE, -7);
        Calendar twoDaysAgo = (Calendar) now.clone();
        twoDaysAgo.add(Calendar.DATE, -2);
        // the day before today's weekday in the week two weeks back (a week starts on Sunday)
        Calendar twoWeeksAgo = (Calendar) now.clone();
        // Worked example: on a Wednesday, -15 lands on a Tuesday in the Sunday-started week two
        // weeks back. On a Sunday, -15 would land three weeks back, so -8 is used, giving the
        // Saturday that ends the week two weeks back.
        twoWeeksAgo.add(Calendar.DATE, now.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ? -8 : -15);
        // Day of the month, used so the monthly reminder started long ago repeats today.
        String dd = today.substring(8);
        // The saka JSON for now supplies the Wuku name, the Penanggal or Pangelong day and today's
        // holiday names. This lets the saka and rerainan reminders match today whatever date the
        // test runs.
        JSONObject day = new JSONObject(MiServer.loadSakaMillis(now.getTimeInMillis()));
        JSONArray holidays = day.getJSONArray("namaBaliHolidays");
        String sakaCriteria = ",\"start_sakadate\":[{\"name\":\"Wuku\",\"value\":\"" + day.getString("namaWuku") + "\"},"
                + "{\"name\":\"" + (day.getInt("isPangelong") == 1 ? "Pangelong" : "Penanggal") + "\",\"value\":\""
                + (day.getInt("isPangelong") == 1 ? "Pangelong " : "Penanggal ") + day.getInt("penanggal") + "\"}]";
        String[] files = {
                reminder(today + " 12:00:30", "once", "", 1, "Banten", ""),
                reminder("2020-01-01 13:15:00", "daily", "", 1, "Harian", ""),
                reminder(new SimpleDateFormat("yyyy-MM-dd").format(weekAgo.getTime()) + " 14:00:00", "weekly", "", 1, "Mingguan", ""),
                reminder("2000-01-" + dd + " 15:00:00", "monthly", "", 1, "Bulanan", ""),
                reminder("2000-" + today.substring(5) + " 16:00:00", "annually", "", 1, "Tahunan", ""),
                reminder("2000-" + today.substring(5) + " 17:00:00", "other", "month", 2, "DuaBulan", ""),
                reminder("2000-01-01 18:00:00", "other", "day", 1, "TiapHari", ""),
                reminder(new SimpleDateFormat("yyyy-MM-dd").format(twoDaysAgo.getTime()) + " 18:30:00", "other", "day", 2, "DuaHari", ""),
                reminder(new SimpleDateFormat("yyyy-MM-dd").format(twoWeeksAgo.getTime()) + " 19:30:00", "other", "week", 2, "DuaMinggu", "")
                        .replace("\"days\":[]", "\"days\":[" + (now.get(Calendar.DAY_OF_WEEK) - 1) + "]"),
                reminder("2000-01-01 19:00:00", "sakadate", "", 1, "Saka", sakaCriteria),
                reminder("2000-01-01 20:00:00", "rerainan", "", 1, "Rerainan", ",\"start_rerainan\":\""
                        + (holidays.length() > 0 ? holidays.getString(0).toLowerCase() : "galungan") + "\""),
                reminder(today + " 11:00:00", "once", "", 1, "Lewat", ""),
                reminder("2000-01-01 21:00:00", "daily", "", 1, "Mati", ",\"enabled\":false"),
        };
        // Files are named by array index, so each reminder gets its own file.
        for (int i = 0; i < files.length; i++) write("reminders-v2/" + i + ".reminder", files[i]);
        write("balicandra.ini", "reminderRingtoneEnable=true\ncurrentRingtoneReminder=" + ringtone() + "\n");

        MiServer.updateTodayReminders(app);
        String listed = read("today_reminders.json");
        // Listed entries end in "#" plus the message inside a JSON string, so matching
        // "#Message\"" avoids one message matching part of another.
        for (String message : new String[]{"Banten", "Harian", "Mingguan", "Bulanan", "Tahunan", "DuaBulan", "TiapHari", "DuaHari", "DuaMinggu", "Saka"}) {
            assertTrue(message, listed.contains("#" + message + "\""));
        }
        // When today has no holiday, the rerainan reminder falls back to galungan and is then
        // expected to be absent from the list.
        assertEquals(holidays.length() > 0, listed.contains("#Rerainan\""));
        assertFalse(listed.contains("Lewat") || listed.contains("Mati"));
        List<String> alarms = AppStartTest.alarms(app);
        assertTrue(alarms.contains(".MiAlarmReminderReceiver bcreminder://" + MiServer.NOTIFY_ID_REMINDER + " 0"));
        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm().getTriggerAtMs());
        // Formatted in the noon-offset zone, the earliest scheduled trigger is expected at 13:15
        // local.
        assertEquals("13:15", new SimpleDateFormat("HH:mm").format(next.getTime()));

        // the reminder rings while the app is closed, even after it was open
        Robolectric.buildActivity(MainActivity.class).setup().destroy();
        BroadcastReceiver.PendingResult broadcast = fire(".MiAlarmReminderReceiver");
        // The reminder notice shows the message followed by a full stop, and the reminder ringtone
        // plays on the notification player.
        assertEquals("Alarm Pengingat: Banten.", text(MiServer.NOTIFY_ID_REMINDER));
        assertTrue(MiServer.mediaPlayerNotif.isPlaying());
        assertFalse(shadowOf(broadcast).getFuture().isDone());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(shadowOf(broadcast).getFuture().isDone());
    }

    /**
     * A boot-completed broadcast should set both the daily-check and reminder alarms from the
     * written files and start MiService.
     */
    @Test
    public void bootSetsTheAlarmsAgainAndStartsTheService() throws Exception {
        write("balicandra.ini", "taskBarNotificationsEnable=true\ntaskBarNotificationsEveryHour=7\ntaskBarNotificationsEveryMinute=0\n");
        write("reminders-v2/a.reminder", reminder("2020-01-01 23:00:00", "daily", "", 1, "Malam", ""));
        deliver(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app, MiBootCompleteReceiver.class));
        List<String> alarms = AppStartTest.alarms(app);
        assertTrue(alarms.contains(".MiAlarmNotifReceiver bcnotif://" + MiServer.NOTIFY_ID_RERAINAN_ALARM + " 0"));
        assertTrue(alarms.contains(".MiAlarmReminderReceiver bcreminder://" + MiServer.NOTIFY_ID_REMINDER + " 0"));
        assertEquals(".MiService", shadowOf(app).getNextStartedService().getComponent().getShortClassName());
    }

    @Test
    public void calendarCacheHoldsSixWeeksAndKeepsExistingDays() throws Exception {
        SimpleDateFormat name = new SimpleDateFormat("yyyyMMdd");
        // Today's file is named in the Asia/Jakarta zone, not the noon-offset default, so the name
        // matches what the service writes.
        name.setTimeZone(java.util.TimeZone.getTimeZone("Asia/Jakarta"));
        String today = name.format(new java.util.Date());
        Robolectric.buildService(MiService.class).create().startCommand(0, 1);
        File cache = new File(files, "calcache");
        // One start command fills calcache with 42 daily files: six weeks of seven days.
        assertEquals(42, cache.list().length);
        JSONObject first = new JSONObject(read("calcache/" + today + ".json"));
        assertTrue(first.has("namaWuku"));
        // Overwriting today's file and starting again checks that days already cached are kept,
        // not recomputed. The read adds the trailing newline seen in the expected value.
        write("calcache/" + today + ".json", "{\"kept\":true}");
        Robolectric.buildService(MiService.class).create().startCommand(0, 2);
        assertEquals("{\"kept\":true}\n", read("calcache/" + today + ".json"));
    }

    @Test
    public void keepAliveServiceHoldsAWakeLockUntilStoppedAndRestartsWhenRemoved() throws Exception {
        // restartService requests the service with the MULAI action. The test then runs that
        // intent through the service itself.
        MiNotifAlarmTrisandyaService.restartService(app);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("MULAI", start.getAction());
        ServiceController<MiNotifAlarmTrisandyaService> controller =
                Robolectric.buildService(MiNotifAlarmTrisandyaService.class, start).create().startCommand(0, 1);
        MiNotifAlarmTrisandyaService service = controller.get();
        int id = shadowOf(service).getLastForegroundNotificationId();
        JSONObject day = new JSONObject(MiServer.loadSakaMillis(System.currentTimeMillis()));
        // The foreground notice joins the Indonesian-locale date with the saka names and the next
        // Trisandya time, which is 18:00 with the clock at noon.
        assertEquals(new SimpleDateFormat("EEEE, d MMMM yyyy", new Locale("in", "ID")).format(new Date()) + ": " + day.getString("namaSaptawara")
                + " " + day.getString("namaPancawara") + " " + day.getString("namaWuku") + " " + day.getString("tahunSaka")
                + ".\nTrisandya berikutnya: 18:00", text(id));
        service.showNotification("Sabtu", "Besok");
        assertEquals("Sabtu: Besok", text(id));
        // getLatestWakeLock returns the lock the service took. It is expected to be held until
        // stopServing.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        service.stopServing();
        assertFalse(lock.isHeld());
        assertTrue(shadowOf(service).isStoppedBySelf());

        // Removing the task should request the service again with the same MULAI action.
        service.onTaskRemoved(new Intent());
        assertEquals("MULAI", shadowOf(app).getNextStartedService().getAction());
    }
}
