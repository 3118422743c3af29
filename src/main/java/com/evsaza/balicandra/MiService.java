/*
 * Started service that writes saka data for today and the next 41 days into files/calcache as one
 * YYYYMMDD.json file per day. It needs the native library, so it stops early if that fails to
 * load. Files that already exist are kept, so repeat starts only fill in the days that have newly
 * come into range. All errors are logged and the default start result is still returned.
 */
package com.evsaza.balicandra;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class MiService extends Service {
    public MiService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int ret = super.onStartCommand(intent, flags, startId);

        // Without the native library the saka values cannot be computed, so it logs and caches
        // nothing.
        if (!MiServer.loadNativeLibrary()) {
            MiServer.logv(getApplicationContext(), "ERROR: MiService.onStartCommand native library access!");
            return ret;
        }

        try {
            Locale loc = new Locale("in", "ID");
            TimeZone tzJakarta = TimeZone.getTimeZone("Asia/Jakarta");
            Calendar cal = Calendar.getInstance();
            String dirCache = MiServer.getAppDataDir(getApplicationContext()) + "/files/calcache";
            new File(dirCache).mkdirs();
            SimpleDateFormat dtfile = new SimpleDateFormat("yyyyMMdd", loc);
            SimpleDateFormat dtCal = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", loc);
            // File names use the Asia/Jakarta day, while the loop steps a Calendar in the device's
            // own zone.
            dtfile.setTimeZone(tzJakarta);
            dtCal.setTimeZone(tzJakarta);

            // Cache saka data for the next 42 days
            for (int i = 0; i < 42; i++) {
                // YYYYMMDD.json
                String fn = dirCache + "/" + dtfile.format(cal.getTime()) + ".json";
                File f = new File(fn);
                // Skips days already cached, so only newly reached days are computed.
                if (!f.exists()) {
                    String sakaStr = MiServer.loadSakaMillis(cal.getTimeInMillis());
                    MiServer.fileWriteAsText(fn, sakaStr);
                }

                // Moves to the next day; after 42 steps the range covers today plus 41 days.
                cal.add(Calendar.DATE, 1);
            }

        } catch (Throwable e) {
            MiServer.logv(getApplicationContext(), "Error.MiService.onStartCommand: " + e);
            e.printStackTrace();
        }

        return ret;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; only started use works.
        throw new UnsupportedOperationException("Not yet implemented");
    }
}
