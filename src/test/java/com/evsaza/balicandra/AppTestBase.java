package com.evsaza.balicandra;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * The host's part for every test: a fresh app whose files/ the Qt host has made, mounted storage, a local clock at
 * noon (12:00:00 as each test starts), the app's static state as at a process start, and the
 * screen layer's printed callbacks kept for reading.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Application app;
    protected File files;
    private TimeZone zone;
    private PrintStream out;
    private final ByteArrayOutputStream screen = new ByteArrayOutputStream();

    @Before
    public void setUpHost() {
        app = RuntimeEnvironment.getApplication();
        files = app.getFilesDir();
        ShadowEnvironment.addExternalDir("sdcard");
        zone = TimeZone.getDefault();
        long sinceMidnight = System.currentTimeMillis() % 86400000L;
        TimeZone.setDefault(new SimpleTimeZone((int) (43200000L - sinceMidnight), "Noon"));
        MiServer.settings.clear();
        MiServer.errorLogFilepath = null;
        MiServer.mediaPlayer = null;
        MiServer.mediaPlayerNotif = null;
        MiServer.CURRENT_ALARM_RINGTONE_URL = null;
        MainActivity.isRunning = false;
        BaliCandraForegroundService.serviceRunning = false;
        out = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                out.write(b);
                screen.write(b);
            }
        }, true));
    }

    @After
    public void tearDownHost() {
        System.setOut(out);
        TimeZone.setDefault(zone);
    }

    /** What the screen layer's stand-in received. */
    protected String screen() {
        return screen.toString();
    }

    /**
     * The host's delivery of an explicit broadcast to the manifest receiver it names; the returned
     * result is finished once the receiver is done, which keeps its process alive until then.
     */
    protected BroadcastReceiver.PendingResult deliver(Intent intent) throws Exception {
        BroadcastReceiver receiver = Class.forName(intent.getComponent().getClassName()).asSubclass(BroadcastReceiver.class)
                .getDeclaredConstructor().newInstance();
        BroadcastReceiver.PendingResult result = new BroadcastReceiver.PendingResult(0, null, null, 0, false, false, null, 0, 0);
        receiver.setPendingResult(result);
        receiver.onReceive(app, intent);
        if (receiver.getPendingResult() != null) receiver.getPendingResult().finish();
        return result;
    }

    protected void write(String name, String text) throws Exception {
        File file = new File(files, name);
        file.getParentFile().mkdirs();
        MiServer.fileWriteAsText(file, text);
    }

    protected String read(String name) throws Exception {
        return MiServer.fileReadAllText(new File(files, name));
    }
}
