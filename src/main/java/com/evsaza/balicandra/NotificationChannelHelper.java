/*
 * Builds a NotificationChannel in a method marked for API 26 and up, which showNotification calls
 * only on Android 8 (O) or later.
 */
package com.evsaza.balicandra;

import android.app.NotificationChannel;
import android.os.Build;

import androidx.annotation.RequiresApi;

final class NotificationChannelHelper {
    @RequiresApi(Build.VERSION_CODES.O)
    static NotificationChannel createChannel(String channelId, CharSequence name, int importance) {
        return new NotificationChannel(channelId, name, importance);
    }
}
