/*
 * WorkManager task that schedules all alarms, then all alarm notifications, then refreshes today's
 * reminders in the app context, and always reports success.
 */
package com.evsaza.balicandra;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class MiWorker extends Worker {
    public MiWorker(
            @NonNull Context context,
            @NonNull WorkerParameters params) {

        super(context, params);
    }

    @Override
    public Result doWork() {
        MiServer.alarmStartAll(getApplicationContext());
        MiServer.alarmNotifStartAll(getApplicationContext());
        MiServer.updateTodayReminders(getApplicationContext());

        // Indicate whether the work finished successfully with the Result
        return Result.success();
    }
}
