/*
 * Exercises the MainActivity calls the screen layer makes: reading launch arguments, sharing,
 * device calendar events, file opening and picking, notifications, zip, backup, speech, device
 * facts, permissions, system screens, shortcuts, widget pins, updates and purchases. Each test
 * launches the activity fresh and empties the started-activity queue, so nextActivity returns only
 * what the test itself caused. Results come back through started intents, content-resolver
 * records, toasts, shadows, or the printed callbacks kept by the base class.
 */
package com.evsaza.balicandra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;

import com.android.billingclient.api.BillingStore;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;

/** Jobs 2 to 18: what the screen layer asks of MainActivity. */
public class MainActivityTest extends AppTestBase {
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void launch() {
        // setup runs the full create, start and resume sequence before the test calls the
        // activity.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        while (shadowOf(app).getNextStartedActivity() != null) ;
    }

    /**
     * Each call takes one intent off the queue, so successive calls return the activities in the
     * order they started.
     */
    Intent nextActivity() {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Files are made under the cache folder, which the provider URIs below are expected to map as
     * cache/.
     */
    File file(String path, String text) throws Exception {
        File f = new File(app.getCacheDir(), path);
        f.getParentFile().mkdirs();
        MiServer.fileWriteAsText(f, text);
        return f;
    }

    String readUri(Uri uri) throws Exception {
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            return new String(in.readAllBytes());
        }
    }

    /**
     * Each new intent's extra is expected to reach the screen layer as a callback line of the form
     * key:value.
     */
    @Test
    public void openFromShortcutOrWidgetRowHandsTheArgumentToTheScreenLayer() {
        controller.newIntent(new Intent(app, MainActivity.class).putExtra("ACTION_SEARCH", "Galungan"));
        assertTrue(screen().contains("onAppArgRequested ACTION_SEARCH:Galungan"));
        controller.newIntent(new Intent(app, MainActivity.class).putExtra("ACTION_OPEN", "notes/1"));
        assertTrue(screen().contains("onAppArgRequested ACTION_OPEN:notes/1"));
        // After delivery, appArg reads "" for the key, so the argument is not left for a later
        // read.
        assertEquals("", activity.appArg("ACTION_SEARCH"));
    }

    @Test
    public void shareSendsTextOrStreamAndFallsBackToTheLiteApp() throws Exception {
        activity.shareText("Rahajeng Galungan", "");
        Intent sent = nextActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Rahajeng Galungan", sent.getStringExtra(Intent.EXTRA_TEXT));

        // checkActivities makes startActivity fail when nothing resolves. Only the lite app's
        // share screen is registered, so sharing to the other package has to fall back to it.
        shadowOf(app).checkActivities(true);
        File image = file("card.png", "png");
        Intent lite = new Intent(Intent.ACTION_SEND).setType("image/png").setPackage("com.facebook.lite");
        ResolveInfo facebookLite = new ResolveInfo();
        facebookLite.activityInfo = new android.content.pm.ActivityInfo();
        facebookLite.activityInfo.packageName = "com.facebook.lite";
        facebookLite.activityInfo.name = "ShareActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(lite, facebookLite);
        activity.shareFile(image.getPath(), "image/png", "com.facebook.katana");
        sent = nextActivity();
        assertEquals("com.facebook.lite", sent.getPackage());
        assertEquals("png", readUri(sent.getParcelableExtra(Intent.EXTRA_STREAM)));

        // That package is not installed, so no activity starts and a toast reports it.
        activity.shareText("Rahajeng", "org.telegram.messenger");
        assertNull(nextActivity());
        assertEquals("Aplikasi Telegram tidak terinstal!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deviceCalendarEventWithRemindersIsAddedUpdatedAndRemoved() throws Exception {
        // The event is expected to start at the given local minute and end an hour later.
        long id = MainActivity.addEvent("Odalan Pura Desa", "2026-12-20 12:30:00");
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        ContentValues event = resolver.getInsertStatements().get(0).getContentValues();
        long start = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2026-12-20 12:30").getTime();
        assertEquals(start, (long) event.getAsLong(CalendarContract.Events.DTSTART));
        assertEquals(start + 3600000, (long) event.getAsLong(CalendarContract.Events.DTEND));
        assertEquals("Odalan Pura Desa", event.getAsString(CalendarContract.Events.TITLE));
        StringBuilder reminders = new StringBuilder();
        for (ShadowContentResolver.InsertStatement s : resolver.getInsertStatements()) {
            if (s.getUri().equals(CalendarContract.Reminders.CONTENT_URI)) {
                assertEquals(id, (long) s.getContentValues().getAsLong(CalendarContract.Reminders.EVENT_ID));
                reminders.append(s.getContentValues().getAsInteger(CalendarContract.Reminders.MINUTES)).append(' ');
            }
        }
        // Three reminder rows are inserted for the new event's id, at 15, 60 and 1440 minutes
        // before, in that order.
        assertEquals("15 60 1440 ", reminders.toString());

        MainActivity.updateEvent(id, "Odalan", "2026-12-21 12:00:00");
        ContentValues update = resolver.getUpdateStatements().get(0).getContentValues();
        assertEquals("Odalan", update.getAsString(CalendarContract.Events.TITLE));
        // The new start is a day later and half an hour earlier: start + 86400000 - 1800000 ms.
        assertEquals(start + 86400000L - 1800000, update.getAsLong(CalendarContract.Events.DTSTART), 0);
        MainActivity.removeEvent(id);
        assertEquals(id, Long.parseLong(resolver.getDeletedUris().get(0).getLastPathSegment()));
    }

    @Test
    public void openFileElsewhereGivesAProviderUriThatOpensBackToTheFile() throws Exception {
        File pdf = file("docs/lontar.pdf", "lontar");
        activity.intentOpenFile(pdf.getPath());
        Intent view = nextActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // A cache file maps to the qtprovider authority under cache/, and reading the URI returns
        // the file's text.
        assertEquals("content://com.evsaza.balicandra.qtprovider/cache/docs/lontar.pdf", view.getDataString());
        assertEquals("lontar", readUri(view.getData()));
        File media = new File(activity.getUserDir(), "BaliCandra/lontar.pdf");
        media.getParentFile().mkdirs();
        MiServer.fileWriteAsText(media, "media");
        activity.intentOpenFile(media.getPath());
        assertEquals("media", readUri(nextActivity().getData()));
        File outside = new File(MiServer.getAppDataDir(app), "databases/lontar.pdf");
        // A file under the app's databases folder lies outside the provider's roots, so
        // FileProvider throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> activity.intentOpenFile(outside.getPath()));
    }

    @Test
    public void notifyUsesTheIdAndColourOfEachType() {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Each row is a notify type, the id it should post under, and its colour. An unknown type
        // falls to the main id.
        Object[][] types = {
                {"otonan", MiServer.NOTIFY_ID_OTONAN, "#2196F3"}, {"rerainan", MiServer.NOTIFY_ID_RERAINAN, "#F44336"},
                {"trisandya", MiServer.NOTIFY_ID_TRISANDYA, "#FF9800"}, {"lain", MiServer.NOTIFY_ID_MAIN, "#F44336"}};
        for (Object[] t : types) {
            MainActivity.notify("Besok " + t[0], (String) t[0]);
            Notification n = shadowOf(manager).getNotification((Integer) t[1]);
            assertEquals(((String) t[0]).toUpperCase(), n.extras.getString(Notification.EXTRA_TITLE));
            assertEquals("Besok " + t[0], n.extras.getString(Notification.EXTRA_TEXT));
            assertEquals(Color.parseColor((String) t[2]), n.color);
        }
    }

    @Test
    public void pickedFilesAreCopiedByKindAndHandedToTheScreenLayer() throws Exception {
        activity.pickFiles("*/*");
        Intent pick = nextActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        String authority = "com.evsaza.balicandra.qtprovider";
        // Four picked files, one per kind, are returned as one ClipData result through the
        // provider.
        ClipData clip = ClipData.newRawUri("", androidx.core.content.FileProvider.getUriForFile(app, authority, file("a/gending.mp3", "mp3")));
        clip.addItem(new ClipData.Item(androidx.core.content.FileProvider.getUriForFile(app, authority, file("b/pura.png", "png"))));
        clip.addItem(new ClipData.Item(androidx.core.content.FileProvider.getUriForFile(app, authority, file("c/data.cr", "cr"))));
        clip.addItem(new ClipData.Item(androidx.core.content.FileProvider.getUriForFile(app, authority, file("d/catatan.txt", "txt"))));
        Intent result = new Intent();
        result.setClipData(clip);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, result);

        String user = activity.getUserDir() + "/BaliCandra";
        // Expected destinations: mp3 to ringtones, png to images, .cr to balicandra.cr in the user
        // folder, and any other file to the cache folder under its own name.
        String[] expected = {user + "/ringtones/gending.mp3", user + "/images/pura.png", user + "/balicandra.cr",
                app.getCacheDir() + "/catatan.txt"};
        for (String path : expected) {
            assertTrue(path, new File(path).exists());
            assertTrue(screen().contains("onFilePicked " + path));
        }
    }

    @Test
    public void zipHoldsTheListedDataAndExtracts() throws Exception {
        File folder = new File(app.getCacheDir(), "data");
        // Covers the folders and files a data export holds. Each file's text is its own relative
        // path, so a misplaced file is caught.
        for (String f : new String[]{"notes/n1.json", "otoncache/o1.json", "periods/p1.json", "myperiods.json", "searchhistory.json"}) {
            file("data/" + f, f);
        }
        String zip = app.getCacheDir() + "/data.zip";
        activity.zipCreateFromFolder(zip, folder.getPath(), "");
        File out = new File(app.getCacheDir(), "out");
        activity.zipExtract(zip, out.getPath(), "");
        for (String f : new String[]{"notes/n1.json", "otoncache/o1.json", "periods/p1.json", "myperiods.json", "searchhistory.json"}) {
            // Files written by this helper read back with a trailing newline.
            assertEquals(f + "\n", MiServer.fileReadAllText(new File(out, f)));
        }

        ZipParameters aes = new ZipParameters();
        aes.setEncryptFiles(true);
        aes.setEncryptionMethod(EncryptionMethod.AES);
        // An AES-encrypted archive made with zip4j checks that zipExtract applies the password.
        new ZipFile(app.getCacheDir() + "/secret.zip", "rahasia".toCharArray()).addFile(file("data/myperiods.json", "haid"), aes);
        activity.zipExtract(app.getCacheDir() + "/secret.zip", out.getPath() + "/secret", "rahasia");
        assertEquals("haid\n", MiServer.fileReadAllText(new File(out, "secret/myperiods.json")));
    }

    @Test
    public void backupIsEncryptedAndRestoreBringsTheFilesBack() throws Exception {
        write("balicandra.ini", "currentTheme=dark");
        write("notes-v3/n1.json", "{\"judul\":\"Catatan\"}");
        write("screen.info", "not listed");
        // An empty string means the backup succeeded. Only the .bcb file is expected to remain,
        // and its bytes must not contain the note's text.
        assertEquals("", activity.dataBackup());
        File backup = new File(MiServer.userFilesDir(app), "balicandra.bcb");
        assertTrue(backup.length() > 0);
        assertFalse(new File(MiServer.userFilesDir(app), "balicandra.zip").exists());
        assertFalse(MiServer.fileReadAllText(backup).contains("Catatan"));

        new File(files, "balicandra.ini").delete();
        new File(files, "notes-v3/n1.json").delete();
        // Restore is expected to bring back both deleted files with their original text.
        assertEquals("", activity.dataRestore());
        assertEquals("currentTheme=dark\n", read("balicandra.ini"));
        assertEquals("{\"judul\":\"Catatan\"}\n", read("notes-v3/n1.json"));
    }

    @Test
    public void speechIsSynthesizedToACachedWavNamedByMd5() throws Exception {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The init listener is fired by hand because the shadow engine does not report readiness
        // itself.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        activity.ttsSpeak("Om Swastiastu");
        // The cache file name is the MD5 of the spoken text, so equal texts share one wav.
        String wav = activity.getUserDir() + "/BaliCandra/cache/" + MiServer.md5("Om Swastiastu") + ".wav";
        assertEquals(new File(wav), shadowOf(tts).getLastSynthesizeToFile());
        assertTrue(new File(wav).getParentFile().isDirectory());
        // The shadow writes no audio, so the test creates the wav before signalling that synthesis
        // is done.
        MiServer.fileWriteAsText(wav, "RIFF");
        shadowOf(tts).getUtteranceProgressListener().onDone("tts1");
        assertTrue(screen().contains("onTtsFileReady " + wav));

        activity.ttsSpeak("Om Swastiastu"); // cached: handed on again without synthesis
        // Splitting on the marker gives one more piece than there are occurrences, so two means
        // the cached file was handed on a second time.
        assertEquals(2, screen().split("onTtsFileReady").length - 1);
        activity.ttsShutdown();
        assertTrue(shadowOf(tts).isShutdown());
    }

    @Test
    public void deviceFactsComeFromTheDevice() throws Exception {
        ShadowBuild.setManufacturer("Xiaomi");
        ShadowBuild.setModel("Redmi 9");
        assertEquals("Xiaomi Redmi 9", activity.getDeviceName());
        assertEquals(1, activity.getVersionCode());
        assertEquals("sans-serif", activity.getDefaultSystemFontName());
        assertFalse(activity.isScreenLandscape());
        assertFalse(activity.isSystemThemeDark());
        RuntimeEnvironment.setQualifiers("+land-night");
        assertTrue(activity.isScreenLandscape());
        assertTrue(activity.isSystemThemeDark());

        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 40)
                .putExtra(BatteryManager.EXTRA_SCALE, 50).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        JSONObject battery = new JSONObject(activity.readBatteryInfo());
        // Level 40 of scale 50 is reported as a percentage: 40 / 50 * 100 = 80.0.
        assertEquals(80.0, battery.getDouble("level"), 0.001);
        assertTrue(battery.getBoolean("charging"));
        assertEquals(app.getExternalMediaDirs()[0].getAbsolutePath(), activity.getUserDir());

        activity.vibrate();
        assertArrayEquals(MiServer.DEFAULT_VIBRATE_PATTERN, shadowOf(app.getSystemService(Vibrator.class)).getPattern());
        activity.showToast("Halo", 0);
        assertEquals("Halo", ShadowToast.getTextOfLatestToast());
        activity.hideKeyboard();
    }

    @Test
    public void permissionsAskedAreExactlyThoseNotGranted() {
        shadowOf(app).grantPermissions(Manifest.permission.VIBRATE, Manifest.permission.WAKE_LOCK, Manifest.permission.READ_CALENDAR);
        activity.checkAndRequestPermissions();
        List<String> asked = Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Of the requested permissions, the three granted above are left out and the rest are
        // asked for in this order.
        assertEquals(Arrays.asList(Manifest.permission.SCHEDULE_EXACT_ALARM, Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH, Manifest.permission.WRITE_CALENDAR,
                Manifest.permission.WRITE_SETTINGS, Manifest.permission.MODIFY_AUDIO_SETTINGS), asked);

        activity.requestPostNotificationPermission();
        // Both single requests use request code 8. The location request still asks even though
        // that permission was granted.
        assertEquals(8, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.requestPermissionLocation();
        assertEquals(8, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void systemScreensOpenTheBrandManagerAndSettings() {
        ShadowBuild.setBrand("Xiaomi");
        // Until the brand's security-center package is installed, no auto-start screen is found
        // and nothing starts.
        assertFalse(activity.hasAutoStartManager());
        activity.requestAutoStartPermission();
        assertNull(nextActivity());
        PackageInfo security = new PackageInfo();
        security.packageName = "com.miui.securitycenter";
        security.applicationInfo = new ApplicationInfo();
        security.applicationInfo.packageName = security.packageName;
        shadowOf(app.getPackageManager()).installPackage(security);
        assertTrue(activity.hasAutoStartManager());
        activity.requestAutoStartPermission();
        assertEquals("com.miui.permcenter.autostart.AutoStartManagementActivity", nextActivity().getComponent().getClassName());

        activity.openApplicationInfo();
        Intent info = nextActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, info.getAction());
        assertEquals("package:com.evsaza.balicandra", info.getDataString());
        activity.openBatteryOptimization();
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, nextActivity().getAction());
        activity.ttsOpenSettings();
        assertEquals("com.android.settings.TTS_SETTINGS", nextActivity().getAction());
        activity.openFolder("/sdcard/BaliCandra");
        // No file manager resolves the folder intent, so a toast is shown instead.
        assertNull(nextActivity());
        assertEquals("Install aplikasi file manager untuk membuka folder.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void webPagesOpenInAViewIntent() {
        // The external browser gets a plain view intent for the same address.
        activity.openUrlWithExternalBrowser("https://example.org/kalender");
        assertEquals("https://example.org/kalender", nextActivity().getDataString());
        activity.openUrlUsingCustomTabIntent("https://example.org/wariga");
        Intent tab = nextActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals("https://example.org/wariga", tab.getDataString());
    }

    @Test
    public void shortcutsOpenMainActivityWithTheirAction() throws Exception {
        ShortcutManager shortcuts = app.getSystemService(ShortcutManager.class);
        activity.addShortcutToHomeScreen("Catatan", "notes/1", "");
        ShortcutInfo pinned = shortcuts.getPinnedShortcuts().get(0);
        // Pinned shortcut ids are the label with a pin- prefix. A plain path goes into the
        // ACTION_OPEN extra.
        assertEquals("pin-Catatan", pinned.getId());
        assertEquals("notes/1", pinned.getIntent().getStringExtra("ACTION_OPEN"));
        assertEquals(MainActivity.class.getName(), pinned.getIntent().getComponent().getClassName());
        activity.addShortcutToHomeScreen("Lontar", file("lontar.pdf", "pdf").getPath(), "");
        // A real file's path gives the shortcut a qtprovider content URI instead of an extra.
        assertEquals("com.evsaza.balicandra.qtprovider", shortcuts.getPinnedShortcuts().get(1).getIntent().getData().getAuthority());

        activity.addDynamicShortcut("Wariga", "wariga", "");
        assertEquals("dyn-Wariga", shortcuts.getDynamicShortcuts().get(0).getId());
        activity.removeAllDynamicShortcuts();
        assertTrue(shortcuts.getDynamicShortcuts().isEmpty());

        // With pinning unsupported, the request fails and a toast is shown.
        shadowOf(shortcuts).setIsRequestPinShortcutSupported(false);
        activity.addShortcutToHomeScreen("Lain", "lain", "");
        assertEquals("Tidak dapat membuat shortcut di layar utama!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void widgetPinIsRequested() {
        // The toast shown depends only on whether pinning is supported.
        shadowOf(AppWidgetManager.getInstance(app)).setRequestPinAppWidgetSupported(true);
        activity.addWidgetToHomeScreen();
        assertEquals("Widget berhasil ditambahkan!", ShadowToast.getTextOfLatestToast());
        shadowOf(AppWidgetManager.getInstance(app)).setRequestPinAppWidgetSupported(false);
        activity.addWidgetToHomeScreen();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Tidak dapat menambahkan widget."));
    }

    @Test
    public void appUpdateInstallsThroughTheProvider() throws Exception {
        activity.appInstallUpdate(file("update.apk", "apk").getPath());
        Intent install = nextActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        // The install intent uses the separate provider authority, not qtprovider, and its URI
        // reads back the apk file.
        assertEquals("com.evsaza.balicandra.provider", install.getData().getAuthority());
        assertEquals("apk", readUri(install.getData()));
    }

    @Test
    public void purchaseFromAnUnpaidStoreBuysNothing() {
        activity.billing_setCurrentProductId("premium");
        activity.billing_setCurrentBillingAction("details");
        activity.billing_processAction();
        activity.billing_setCurrentBillingAction("restore");
        activity.billing_processAction();
        assertFalse(screen().contains("onProductPriceAvailable"));
        assertFalse(screen().contains("onProductAlreadyPurchased"));
    }

    @Test
    public void purchaseShowsPriceAndReportsBoughtProducts() {
        // The store's lists are static and outlive the test, which is why they are cleared at the
        // end.
        BillingStore.sell("premium", "Rp 15.000");
        BillingStore.bought("donasi");
        activity.billing_setCurrentProductId("premium");
        activity.billing_setCurrentBillingAction("buy");
        activity.billing_processAction();
        assertTrue(screen().contains("onProductPriceAvailable Rp 15.000"));
        assertEquals("Rp 15.000", activity.billing_getFormattedPrice("premium"));
        // The client is taken from the activity's private field so the store can call the listener
        // that client was built with.
        BillingStore.completePurchase(ReflectionHelpers.getField(activity, "billingClient"), "premium");
        assertTrue(screen().contains("onProductAlreadyPurchased premium"));

        activity.billing_setCurrentBillingAction("restore");
        activity.billing_processAction();
        // Restore reports the product found in the purchase history.
        assertTrue(screen().contains("onProductAlreadyPurchased donasi"));
        BillingStore.clear();
    }
}
