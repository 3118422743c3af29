/*
 * Checks what one launch of MainActivity sets up. It writes settings for a Trisandya alarm and the
 * daily check, one daily reminder, and a widget, then launches. It then reads back the screen size
 * file, the keep-screen-on flag, scheduled alarms, started services, speech readiness and today's
 * reminders. The static helpers flatten alarms and started services into strings so other tests
 * can compare them as lists.
 */
package com.evsaza.balicandra;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.WindowManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Job 1: the host launches MainActivity. */
public class AppStartTest extends AppTestBase {

    /**
     * Each alarm becomes "receiver data interval". An intent with no data prints null, as in the
     * widget's entry.
     */
    static List<String> alarms(android.content.Context app) {
        List<String> found = new ArrayList<>();
        for (ScheduledAlarm a : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            found.add(i.getComponent().getShortClassName() + " " + i.getDataString() + " " + a.interval);
        }
        return found;
    }

    /**
     * Drains the shadow's started-service queue, so a second call sees only services started after
     * the first.
     */
    static List<String> startedServices(android.content.Context app) {
        List<String> found = new ArrayList<>();
        Intent i;
        while ((i = shadowOf((android.app.Application) app).getNextStartedService()) != null) {
            found.add(i.getComponent().getShortClassName());
        }
        return found;
    }

    @Test
    public void startSetsUpScreenWorkAlarmsServicesWidgetAndSpeech() throws Exception {
        write("balicandra.ini", "trisandyaAlarm1Active=true\ntrisandyaAlarm1Jam=18\ntrisandyaAlarm1Menit=0\n"
                + "taskBarNotificationsEnable=true\ntaskBarNotificationsEveryHour=7\ntaskBarNotificationsEveryMinute=30\n");
        write("reminders-v2/a.reminder", "{\"start\":\"2020-01-01 23:30:00\",\"type\":\"daily\",\"every\":\"\","
                + "\"every_time\":1,\"days\":[],\"message\":\"Sembahyang\"}");
        shadowOf(AppWidgetManager.getInstance(app)).createWidget(BaliCandraWidget.class, R.layout.bc_widget);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // screen.info must hold width by height as two whole numbers.
        assertTrue(read("screen.info").trim().matches("\\d+x\\d+"));
        assertTrue(shadowOf(activity.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        List<String> alarms = alarms(app);
        assertTrue(alarms.toString(), alarms.contains(".MiAlarmNotifReceiver bcnotif://" + MiServer.NOTIFY_ID_RERAINAN_ALARM + " 0"));
        assertTrue(alarms.toString(), alarms.contains(".MiAlarmReminderReceiver bcreminder://" + MiServer.NOTIFY_ID_REMINDER + " 0"));
        // The widget's alarm repeats every 900000 ms, that is every 15 minutes, and carries no
        // data.
        assertTrue(alarms.toString(), alarms.contains(".BaliCandraWidget null 900000"));
        List<String> services = startedServices(app);
        assertTrue(services.toString(), services.contains(".MiService") && services.contains(".BaliCandraForegroundService"));
        assertTrue(activity.ttsIsReady());
        assertTrue(read("today_reminders.json").contains("23:30:00#Sembahyang"));

        // the unique periodic work "miperiodic" runs MiWorker again an hour later
        new File(files, "today_reminders.json").delete();
        // Deleting the file and advancing an hour checks that the periodic work runs again and
        // writes it anew.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
        assertTrue(new File(files, "today_reminders.json").exists());
    }
}
