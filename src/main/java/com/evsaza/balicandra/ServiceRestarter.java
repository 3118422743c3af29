/*
 * Restarts the alarm service through MainActivity for any broadcast it receives.
 */
package com.evsaza.balicandra;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ServiceRestarter extends BroadcastReceiver {
    public ServiceRestarter() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        MainActivity.startAlarmService(context);
    }
}
