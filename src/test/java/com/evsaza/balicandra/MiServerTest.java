/*
 * Exercises the static helpers on MiServer that the screen layer calls, plus the outline helpers
 * in ApiModelOutlineKt and Trace$$ExternalSyntheticApiModelOutline0, using the app context and the
 * write and read file helpers inherited from AppTestBase. MiServer keeps its playback, settings
 * and wake-lock state in static fields, so each test sets that state first. It then checks both
 * what a helper returns and what it did to the Android service it touches: stream volume, posted
 * notifications or wake-lock hold state. Order matters inside each test: play before stop,
 * readAllConfig before getSettings, acquireLock before releaseLock.
 */
package com.evsaza.balicandra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.PowerManager;
import android.view.WindowManager;

import androidx.tracing.Trace$$ExternalSyntheticApiModelOutline0;

import kotlinx.coroutines.time.ApiModelOutlineKt;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** Jobs 28 and 29: the helpers the screen layer calls on MiServer, and the API outline helpers. */
public class MiServerTest extends AppTestBase {

    @Test
    public void ringtonePlaysAtTheSetVolumeAndTheDeviceVolumeIsRestored() throws Exception {
        File gong = new File(app.getCacheDir(), "gong.mp3");
        MiServer.fileWriteAsText(gong, "mp3");
        // ShadowMediaPlayer only prepares sources it has media info for, so the file's path is
        // registered with a 30000 ms duration and no preparation delay; alarmDuration is expected
        // to report that length.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(gong.getPath())), new ShadowMediaPlayer.MediaInfo(30000, 0));
        AudioManager audio = app.getSystemService(AudioManager.class);
        // A known starting volume of 3 lets the test prove that stopping restores the device
        // volume rather than leaving the playback level.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        MiServer.CURRENT_ALARM_RINGTONE_URL = gong.getPath();
        MiServer.CURRENT_ALARM_RINGTONE_VOLUME = 0.5;
        MiServer.alarmPlay(app);
        assertTrue(MiServer.isPlaying());
        assertEquals(30000, MiServer.alarmDuration());
        // The alarm volume is the set fraction of 80 percent of the maximum, truncated twice; with
        // a maximum of 15 that is (int) 12.0 = 12, then (int) 6.0 = 6.
        assertEquals((int) ((int) (max * 0.8) * 0.5), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        MiServer.alarmStop(app);
        assertFalse(MiServer.isPlaying());
        // Once stopped, the duration is expected to be ALARM_PLAY_PERIOD rather than the media
        // length.
        assertEquals(MiServer.ALARM_PLAY_PERIOD, MiServer.alarmDuration());
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        MiServer.ringtonePlay(app, gong.getPath());
        assertTrue(MiServer.mediaPlayerNotif.isPlaying());
        // A notification ringtone plays at 70 percent of the maximum, ignoring
        // CURRENT_ALARM_RINGTONE_VOLUME; with a maximum of 15 that is (int) 10.5 = 10.
        assertEquals((int) (max * 0.7), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        MiServer.ringtoneStop(app);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void trisandyaNoticeComesOnceInItsHour() {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        MiServer.notifyTrisandya(app); // 12:00
        Notification n = shadowOf(manager).getNotification(MiServer.NOTIFY_ID_TRISANDYA);
        assertEquals("Ayo sembahyang!", n.extras.getString(Notification.EXTRA_TEXT));
        // A second call within the same hour must leave no notification under NOTIFY_ID_TRISANDYA,
        // so the notice appears once per hour slot.
        MiServer.notifyTrisandya(app);
        assertNull(shadowOf(manager).getNotification(MiServer.NOTIFY_ID_TRISANDYA));
        // Moving the default zone a full day ahead keeps the hour but changes the local date, and
        // the notice is expected to be posted again.
        TimeZone.setDefault(new SimpleTimeZone(TimeZone.getDefault().getRawOffset() + 86400000, "Besok"));
        MiServer.notifyTrisandya(app);
        assertNotNull(shadowOf(manager).getNotification(MiServer.NOTIFY_ID_TRISANDYA));
    }

    @Test
    public void helpersDecryptDigestLogReadSettingsAndLock() throws Exception {
        File plain = new File(app.getCacheDir(), "plain.txt");
        File secret = new File(app.getCacheDir(), "secret.bin");
        MiServer.fileWriteAsText(plain, "Om Swastiastu");
        MiServer.encrypt(MiServer.reminderKey, plain, secret);
        assertEquals("Om Swastiastu", MiServer.decryptFile(MiServer.reminderKey, secret));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", MiServer.md5("abc"));

        // The log is filled past 100000 characters; after one logv call it must be under 100
        // characters and end with the new line, so an oversized log is replaced rather than
        // appended to.
        write("errors.log", "x".repeat(100001));
        MiServer.logv(app, "baru");
        assertTrue(read("errors.log").endsWith(": baru\n"));
        assertTrue(read("errors.log").length() < 100);

        write("balicandra.ini", "currentTheme=dark\ncurrentFontSize=20\n");
        write("trisandya_current.txt", "6:0");
        // readAllConfig takes keys from balicandra.ini and stores the trisandya_current.txt text
        // under currentAlarmTrisandya; a key it never read falls back to the default passed to
        // getSettings.
        MiServer.readAllConfig(app);
        assertEquals("dark", MiServer.getSettings("currentTheme", "default"));
        assertEquals("default", MiServer.getSettings("widgetInfoType", "default"));
        assertEquals("6:0", MiServer.getSettings("currentAlarmTrisandya", ""));
        assertTrue(new File(MiServer.userFilesDir(app)).isDirectory());

        MiServer.acquireLock(app, "uji");
        // The shadow's latest wake lock is the one acquireLock created, so releaseLock can be
        // checked on that same object.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        MiServer.releaseLock();
        assertFalse(lock.isHeld());
    }

    @Test
    public void apiOutlineHelpersReturnTheFrameworkObjectsTheyWrap() {
        // Each ApiModelOutlineKt helper wraps one framework constructor or call, and each check
        // reads back a value that was passed in.
        assertEquals("bc", ApiModelOutlineKt.createNotificationBuilder(app, "bc").build().getChannelId());
        assertEquals(2, ApiModelOutlineKt.createCollectionInfo(2, 3, false).getRowCount());
        assertEquals("[a,b]", ApiModelOutlineKt.createStringJoiner(",", "[", "]").add("a").add("b").toString());
        assertEquals(6, ApiModelOutlineKt.intStreamOf(new int[]{1, 2, 3}).sum());
        ClassValue<String> names = new ClassValue<String>() {
            @Override
            protected String computeValue(Class<?> type) {
                return type.getSimpleName();
            }
        };
        // getFromCtorCache is expected to return what the ClassValue computes for the class, here
        // its simple name.
        assertEquals("String", ApiModelOutlineKt.getFromCtorCache(names, String.class));
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        ApiModelOutlineKt.setLayoutInDisplayCutoutMode(params, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, params.layoutInDisplayCutoutMode);
        assertFalse(ApiModelOutlineKt.isActivityInMultiWindowMode(Robolectric.buildActivity(MainActivity.class).setup().get()));
        assertNotNull(ApiModelOutlineKt.createSurfaceTexture(false));
        // noOp and, below, m return nothing to compare, so the test only shows they run without
        // throwing.
        ApiModelOutlineKt.noOp();

        Uri uri = Uri.parse("content://com.evsaza.balicandra.provider/x");
        assertEquals(uri, Trace$$ExternalSyntheticApiModelOutline0.createTriggerContentUri(uri, 1).getUri());
        assertEquals("/a", Trace$$ExternalSyntheticApiModelOutline0.createFileSystemException("/a").getFile());
        assertEquals("/b", Trace$$ExternalSyntheticApiModelOutline0.createFileSystemLoopException("/b").getFile());
        Trace$$ExternalSyntheticApiModelOutline0.m();
    }
}
