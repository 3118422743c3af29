/*
 * Plays the host's part once and prints what the app did in response. It launches MainActivity,
 * adds one widget, then keeps running every service the app asked to start until none are left.
 * The output shows the widget's two texts, the file tree under files/, posted notifications,
 * scheduled alarms, and how soon the looper's next scheduled task runs.
 */
package com.evsaza.balicandra;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.util.Date;

/**
 * The README's start command: does the host's part (launch MainActivity, add one widget) and
 * prints what the app did. Not a test; run only through that command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void launch() {
        Application app = RuntimeEnvironment.getApplication();
        app.getFilesDir(); // the Qt host makes files/ at its start
        Robolectric.buildActivity(MainActivity.class).setup();
        // The widget is created after the activity, so its view shows what the app's update wrote
        // to it.
        int widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(BaliCandraWidget.class, R.layout.bc_widget);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== services started, and run by the host");
        Intent started;
        // Services started by a service run here are queued too, and the loop only ends when the
        // queue is empty.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            System.out.println(started.getComponent());
            try {
                // The component's class is loaded by name so any of the app's services can be
                // built. A name with no class is turned into an unchecked error.
                Class<? extends Service> service = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
                Robolectric.buildService(service, started).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();

        View view = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget);
        System.out.println("== widget " + widget + ": " + ((TextView) view.findViewById(R.id.appwidget_title)).getText()
                + " | " + ((TextView) view.findViewById(R.id.tv_caka)).getText());
        System.out.println("== files written under " + app.getFilesDir());
        list(app.getFilesDir(), "");
        System.out.println("== notifications posted");
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            System.out.println(n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        System.out.println("== alarms scheduled");
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            System.out.println(new Date(a.getTriggerAtMs()) + " " + shadowOf(a.operation).getSavedIntent());
        }
        // Minutes until the main looper's next scheduled task, measured from the shadow uptime
        // clock. Integer division drops the seconds.
        long next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
        System.out.println("== periodic work (MiWorker) runs again in " + next / 60000 + " min");
    }

    /**
     * Prints the tree depth first, sorted by path, with sizes for files and a slash for folders.
     * An unreadable folder yields null and is skipped.
     */
    private static void list(File dir, String indent) {
        File[] files = dir.listFiles();
        if (files == null) return;
        java.util.Arrays.sort(files);
        for (File f : files) {
            System.out.println(indent + f.getName() + (f.isDirectory() ? "/" : " (" + f.length() + " bytes)"));
            if (f.isDirectory()) list(f, indent + "  ");
        }
    }
}
