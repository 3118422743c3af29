/*
 * Hosts the Qt-based calendar UI on Android and gathers the platform features that the native side
 * needs behind public methods: sharing, calendar events, notifications, file picking,
 * text-to-speech, encrypted backup, permissions, vendor autostart screens, shortcuts, widgets and
 * in-app billing. Results flow back into the loaded native library through the `native` methods
 * (`onAppArgRequested`, `onFilePicked`, `onTtsFileReady`, `onProductAlreadyPurchased`,
 * `onProductPriceAvailable`). The static methods reach the activity through `mInstance`, which
 * `onCreate` and `onStart` assign. Text-to-speech keeps one pending output path in a field that
 * its completion listener reads back. Billing is driven by the action and product id fields, which
 * must be set before `billing_processAction` connects.
 */
package com.evsaza.balicandra;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;

import org.json.JSONObject;
import org.qtproject.qt.android.bindings.QtActivity;

/**
 * Subclasses QtActivity, so the Qt runtime owns the UI and this class adds the Java-side services
 * around it.
 */
public class MainActivity extends QtActivity {
    static {
        // On Android this loads `libbalicalendar.so`; every `native` method below binds to symbols
        // in that library, and calling one before this block runs throws UnsatisfiedLinkError.
        System.loadLibrary("balicalendar");
    }

    /**
     * Stays null until `onCreate` builds the engine; `ttsSpeak`, `ttsStop` and `ttsShutdown` all
     * test for null before using it.
     */
    TextToSpeech textToSpeech = null;
    /**
     * Utterance id passed to `synthesizeToFile`; the progress listener ignores ids and looks only
     * at `currentTtsFilepath`.
     */
    String ttsUtteranceID = "tts1";
    String ttsUtteranceIDSpeak = "tts2";
    /**
     * Request code for the TTS data check started by `checkTTS`.
     */
    private final int CHECK_TTS_CODE = 376;
    /**
     * Text and wav path of the latest synthesis request; each `ttsSpeak` call overwrites both, so
     * the completion listener reports whichever path was set last.
     */
    String currentTtsMessage = "";
    String currentTtsFilepath = "";

    /**
     * Shared handle used by the static calendar, notification and content-URI helpers; before the
     * first `onCreate` it is null and those helpers fail with a NullPointerException, caught in
     * most of them.
     */
    static MainActivity mInstance;
    /**
     * Request code that `onActivityResult` matches to recognise results from `pickFiles`.
     */
    public static final int ACTIVITY_PICK_FILES = 609390591;
    /**
     * Set true at the end of `onCreate` and false in `onDestroy`, so it reflects whether an
     * instance of this activity is alive.
     */
    public static boolean isRunning;
    /**
     * Request code shared by `checkAndRequestPermissions` and `requestPermissionLocation`.
     */
    public static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 7;

    public static String TAG = "BaliCandra";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned right after the superclass call so the static helpers can use the activity even
        // if a later step in this method throws.
        mInstance = this;

        try {
            // Stores the display size as width "x" height, for example "1080x2340", in
            // files/screen.info under the app data dir; a failure is logged and startup continues.
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;
            int height = size.y;
            String text = width +"x"+ height;
            MiServer.fileWriteAsText(MiServer.getAppDataDir(mInstance)+"/files/screen.info", text);
        } catch (Exception e) {
            e.printStackTrace();
            MiServer.logv(this,"onCreate.getDisplaySize: "+e);
        }

        // Keeps the screen on for as long as this activity's window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Schedules the hourly worker first, then arms alarms, reminders and the background
        // service through `alarmStartAll`.
        startWorkManager();
        alarmStartAll();

        try {
            // Asks the widget manager for placed instances of the app's widget provider; an update
            // is scheduled only when at least one exists, so with no widget on screen nothing is
            // queued.
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(this, BaliCandraWidget.class));
            if (appWidgetIds.length > 0) {
                MiServer.widgetScheduleUpdate(this);
            }
        }catch (Exception e){
            MiServer.logv(this,"ERROR: update widget from mainact");
            e.printStackTrace();
        }

        try {
            // The engine binds asynchronously; once `onInit` fires the language is set to
            // Indonesian ("id", "ID").
            textToSpeech = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    textToSpeech.setLanguage(new Locale("id", "ID"));
                }
            });

            // Only `onDone` acts: when synthesis finishes it checks that the wav file was written
            // and passes its path to the native side.
            textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onStart(String utteranceId) {
                }

                @Override
                public void onDone(String utteranceId) {
                    // Uses the field rather than the utterance id, so a request made after this
                    // synthesis started decides which path is checked and reported.
                    File file = new File(currentTtsFilepath);
                    if (file.exists()){
                        onTtsFileReady(currentTtsFilepath);
                    }
                }

                @Override
                public void onError(String utteranceId) {
                }
            });
        }catch (Exception e){
            MiServer.logv(this, "ERROR tts init");
            e.printStackTrace();
        }

        isRunning = true;
    }

    /**
     * Enqueues one unique periodic job named "miperiodic" every hour; the KEEP policy leaves an
     * existing schedule untouched, so calling this on each `onCreate` does not restart the period.
     * Catching Throwable keeps a WorkManager setup error from aborting activity creation.
     */
    public void startWorkManager(){
        try {
            PeriodicWorkRequest.Builder periodicBuilder = new PeriodicWorkRequest.Builder(MiWorker.class, 1, TimeUnit.HOURS);
            periodicBuilder.addTag("miperiodic");
            PeriodicWorkRequest periodicWork = periodicBuilder.build();
            WorkManager.getInstance(getApplicationContext()).enqueueUniquePeriodicWork("miperiodic", ExistingPeriodicWorkPolicy.KEEP, periodicWork);
        }catch (Throwable e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        // Re-points the static handle at this instance before the superclass start, so the static
        // helpers keep working after the activity is recreated.
        mInstance = this;
        super.onStart();
    }

    /**
     * Handles a relaunch through a shortcut or search while the activity is alive; `setIntent`
     * must come first because `appArg` reads `getIntent()`. A search argument takes precedence,
     * and at most one argument reaches the native side, for example "ACTION_OPEN:notes".
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        String arg = appArg("ACTION_SEARCH");
        if(!arg.equalsIgnoreCase("")){
            onAppArgRequested(arg);
            return;
        }
        arg = appArg("ACTION_OPEN");
        if(!arg.equalsIgnoreCase("")){
            onAppArgRequested(arg);
            return;
        }
    }

    /**
     * Returns "key:value" from the current intent's extras, or "" when there are no extras (the
     * NullPointerException is swallowed) or the key is absent; key "ACTION_SEARCH" with value
     * "puja" gives "ACTION_SEARCH:puja".
     */
    public String appArg(String key){
        String result = "";
        try {
            String value = getIntent().getExtras().getString(key);
            if(value!=null) result = key+":"+value;
        }catch (Exception e){}
        return result;
    }

    public void updateWidget(){
        MiServer.updateWidget(this);
    }
    public void startMiService(){ MiServer.startService(this); }
    /**
     * Arms the scheduled alarms, then the notification alarms, refreshes today's reminders and
     * finally starts the helper service, all through MiServer.
     */
    public void alarmStartAll(){
        MiServer.alarmStartAll(this);
        MiServer.alarmNotifStartAll(this);
        MiServer.updateTodayReminders(this);
        startMiService();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isRunning = false;
    }


    /**
     * Shares a PNG with no target package, so the system resolves the ACTION_SEND intent itself.
     */
    public void shareImage(String filepath){
        shareFile(filepath, "image/png", "");
    }

    /**
     * Sends a file through a content URI from the FileProvider with authority package name +
     * ".qtprovider"; a path outside the provider's configured roots makes `getUriForFile` throw,
     * which lands in the outer catch and shows the not-installed toast.
     */
    public void shareFile(String filepath, String mimetype, String apppackage){
        String name = "";
        try {
            File imageFile = new File(filepath);
            Uri imageUri = FileProvider.getUriForFile(this, getPackageName() +".qtprovider", imageFile);
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, imageUri);
            intent.setType(mimetype);

            // For target packages that have a known alternate, `failed` is preset to true and
            // cleared only when the first `startActivity` succeeds; `name` fills the toast text.
            boolean failed = false;
            String triedPackage = "";
            String backupPackage = "";

            // Maps some common sharing targets to a lighter or alternate package (`triedPackage`)
            // and, for one of them, a third choice (`backupPackage`); packages not listed get only
            // a direct attempt and no fallback.
            if (apppackage.equalsIgnoreCase("com.instagram.android")){
                failed = true;
                triedPackage = "com.instagram.lite";
                name = "Instagram ";
            }else if (apppackage.equalsIgnoreCase("com.facebook.katana")){
                failed = true;
                triedPackage = "com.facebook.lite";
                name = "Facebook ";
            }else if (apppackage.equalsIgnoreCase("com.twitter.android")){
                failed = true;
                triedPackage = "com.twitter.android.lite";
                name = "Twitter ";
            }else if (apppackage.equalsIgnoreCase("com.google.android.apps.docs")){
                failed = true;
                name = "Google Drive ";
            }else if (apppackage.equalsIgnoreCase("com.microsoft.skydrive")){
                name = "Microsoft OneDrive ";
            }else if (apppackage.equalsIgnoreCase("com.dropbox.android")){
                name = "Dropbox ";
            }else if (apppackage.equalsIgnoreCase("mega.privacy.android.app")){
                name = "Mega ";
            }else if (apppackage.equalsIgnoreCase("com.whatsapp")){
                failed = true;
                triedPackage = "com.whatsapp.w4b";
                name = "WhatsApp ";
            }else if (apppackage.equalsIgnoreCase("com.ss.android.ugc.trill")){
                failed = true;
                triedPackage = "com.zhiliaoapp.musically";
                backupPackage = "com.zhiliaoapp.musically.go";
                name = "TikTok ";
            }else if (apppackage.equalsIgnoreCase("org.telegram.messenger")){
                failed = true;
                triedPackage = "org.thunderdog.challegram";
                name = "Telegram ";
            }

            // An empty package leaves the intent implicit, so any app that accepts ACTION_SEND
            // with this MIME type can answer.
            if (!TextUtils.isEmpty(apppackage))
                intent.setPackage(apppackage);

            // A missing target app throws here; the toast appears at once only when there is no
            // alternate to try, otherwise the fallback block below decides.
            try {
                startActivity(intent);
                failed = false;
            } catch (Exception e) {
                e.printStackTrace();
                if(TextUtils.isEmpty(triedPackage)) showToast("Aplikasi "+name+"tidak terinstal!", Toast.LENGTH_SHORT);
            }

            // Trace for a target with two fallbacks: the first attempt throws, `failed` stays
            // true, this attempt throws, the toast is held back because `backupPackage` is set,
            // and the third attempt either opens or shows the toast.
            if (failed && !TextUtils.isEmpty(triedPackage)){
                try {
                    intent.setPackage(triedPackage);
                    startActivity(intent);
                }catch (Exception e){
                    e.printStackTrace();
                    if(TextUtils.isEmpty(backupPackage)) showToast("Aplikasi "+name+"tidak terinstal!", Toast.LENGTH_SHORT);
                    if (!TextUtils.isEmpty(backupPackage)){
                        try {
                            intent.setPackage(backupPackage);
                            startActivity(intent);
                        }catch (Exception ex){
                            ex.printStackTrace();
                            showToast("Aplikasi "+name+"tidak terinstal!", Toast.LENGTH_SHORT);
                        }
                    }
                }
            }

        }catch(Exception e){
            e.printStackTrace();
            showToast("Aplikasi "+name+"tidak terinstal!", Toast.LENGTH_SHORT);
        }
    }

    /**
     * Kalender Bali
     * */
    public static long addEvent(String title, String datetime){
        // Creates a one-hour event in calendar id 1 from a "yyyy-MM-dd HH:mm:ss" string read in
        // the device's default time zone, adds three reminders and returns the new event id, or 0
        // if parsing, insertion or the id lookup fails.
        int calID = 1;
        long startMillis = 0;
        long endMillis = 0;
        long eventID = 0;
        try {

            Calendar beginTime = Calendar.getInstance();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = simpleDateFormat.parse(datetime);
            beginTime.setTime(date);
            startMillis = beginTime.getTimeInMillis();
            Calendar endTime = Calendar.getInstance();
            endTime.setTime(date);
            // Adding one hour moves across midnight when needed: a start of 23:30 gives an end of
            // 00:30 on the next day.
            endTime.add(Calendar.HOUR_OF_DAY, 1);
            endMillis = endTime.getTimeInMillis();

            ContentResolver cr = mInstance.getContentResolver();
            ContentValues values = new ContentValues();
            values.put(CalendarContract.Events.DTSTART, startMillis);
            values.put(CalendarContract.Events.DTEND, endMillis);
            values.put(CalendarContract.Events.TITLE, title);
            values.put(CalendarContract.Events.CALENDAR_ID, calID);
            // The event's time zone is the device default, the same zone the start string was
            // parsed in, so the stored start matches the wall-clock time given.
            values.put(CalendarContract.Events.EVENT_TIMEZONE, Calendar.getInstance().getTimeZone().getID());
            Uri uri = cr.insert(CalendarContract.Events.CONTENT_URI, values);
            // The provider returns the inserted row's URI and its last segment is the event id; a
            // null URI throws here, so the caught error leaves `eventID` at 0 and no reminders are
            // added.
            eventID = Long.parseLong(uri.getLastPathSegment());

            // Reminders fire 15 minutes, 1 hour and 1 day (24*60 = 1440 minutes) before the start;
            // each call catches its own errors, so one failed reminder does not stop the others.
            setReminder(cr, eventID, 15);
            setReminder(cr, eventID, 60);
            setReminder(cr, eventID, 24*60);
        }catch (Exception e){
            e.printStackTrace();
        }
        return eventID;
    }

    /**
     * Inserts one alert-style reminder for `timeBefore` minutes ahead of the event, then queries
     * and closes the event's reminder rows; any exception is printed and swallowed.
     */
    public static void setReminder(ContentResolver cr, long eventID, int timeBefore){
        try {
            ContentValues values = new ContentValues();
            values.put(CalendarContract.Reminders.MINUTES, timeBefore);
            values.put(CalendarContract.Reminders.EVENT_ID, eventID);
            values.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
            cr.insert(CalendarContract.Reminders.CONTENT_URI, values);
            Cursor c = CalendarContract.Reminders.query(cr, eventID, new String[]{ CalendarContract.Reminders.MINUTES });
            c.moveToFirst();
            c.close();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Deletes one event by id and returns the number of rows removed, 0 if no such event; this
     * method has no try, so provider or permission exceptions reach the caller.
     */
    public static int removeEvent(long eventID){
        return MainActivity.mInstance.getContentResolver().delete(
                ContentUris.withAppendedId(Uri.parse("content://com.android.calendar/events"), eventID), null, null);
    }

    /**
     * Rewrites title, start and a one-hour end for an existing event, computed as in `addEvent`,
     * and marks it as having alarms; time zone and reminders are left as they were. Returns the
     * rows updated, 0 on a parse or provider error.
     */
    public static int updateEvent(long id, String title, String datetime){
        int count = 0;
        try {
            long startMillis = 0;
            long endMillis = 0;
            Calendar beginTime = Calendar.getInstance();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = simpleDateFormat.parse(datetime);
            beginTime.setTime(date);
            startMillis = beginTime.getTimeInMillis();
            Calendar endTime = Calendar.getInstance();
            endTime.setTime(date);
            endTime.add(Calendar.HOUR_OF_DAY, 1);
            endMillis = endTime.getTimeInMillis();

            ContentValues values = new ContentValues();
            values.put(CalendarContract.Events.TITLE, title);
            values.put(CalendarContract.Events.HAS_ALARM, 1);
            values.put(CalendarContract.Events.DTSTART, startMillis);
            values.put(CalendarContract.Events.DTEND, endMillis);

            Uri uri = ContentUris.withAppendedId(Uri.parse("content://com.android.calendar/events"), id);
            count = mInstance.getContentResolver().update(uri, values, null, null) ;
        }catch (Exception e){
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Opens a local file in a viewer through the ".qtprovider" FileProvider with read access
     * granted; with no MIME type set, matching relies on the type the provider reports for the
     * URI, and a missing viewer throws to the caller.
     */
    public void intentOpenFile(String filepath){
        File file = new File(filepath);
        Uri uri = FileProvider.getUriForFile(this, getPackageName()+".qtprovider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }

    /**
     * NOTIFY
     * */
    private static final int    notificationIdOtonan = 1;
    private static final int    notificationIdRerainan = 2;
    private static final int    notificationIdTrisandya = 3;
    private static NotificationManager m_notificationManager;
    private static Notification.Builder m_builder;
    /**
     * Picks the notification id from the type, compared case-insensitively, so any unknown type
     * uses the main id; the title is the upper-cased type, so "otonan" shows as "OTONAN".
     */
    public static void notify(String body, String type) {
        int notifyId = MiServer.NOTIFY_ID_MAIN;
        if(type.equalsIgnoreCase("rerainan")){
            notifyId = MiServer.NOTIFY_ID_RERAINAN;
        }else if (type.equalsIgnoreCase("trisandya")){
            notifyId = MiServer.NOTIFY_ID_TRISANDYA;
        }else if (type.equalsIgnoreCase("otonan")){
            notifyId = MiServer.NOTIFY_ID_OTONAN;
        }
        MiServer.showNotification(mInstance, notifyId, type.toUpperCase(), body);
    }



    /**
     * PICKER
     * */
    public String getExternalStorageLocation() {
        // Returns the absolute external storage root, or "" when it is null or does not exist.
        String ret = "";
        File sdcard = Environment.getExternalStorageDirectory();
        if(sdcard != null && sdcard.exists()) {
            ret = sdcard.getAbsolutePath();
        }
        return ret;
    }

    /**
     * Callback into the native library with the "key:value" string built by `appArg`.
     */
    native void onAppArgRequested(String args);
    /**
     * Called once per picked item with the local path from `contentUriToFilePath`, which can be
     * null when copying fails.
     */
    native void onFilePicked(String filepath);

    /**
     * Swallows vibration errors so a caller never sees an exception from this helper.
     */
    public void vibrate(){
        try {
            MiServer.vibrate(this);
        }catch (Exception e){e.printStackTrace();}
    }

    public void pickFiles(){
        pickFiles("*/*");
    }

    /**
     * On devices whose Build.MANUFACTURER matches the checked vendor, a vendor file manager pick
     * action is used; elsewhere the generic ACTION_GET_CONTENT picker. Both allow multiple items
     * and report back under ACTIVITY_PICK_FILES; a missing vendor picker throws from
     * `startActivityForResult`.
     */
    public void pickFiles(String mimetype) {
        if(Build.MANUFACTURER.equalsIgnoreCase("samsung")){
            Intent sIntent = new Intent("com.sec.android.app.myfiles.PICK_DATA");
            sIntent.putExtra("CONTENT_TYPE", mimetype);
            sIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            sIntent.addCategory(Intent.CATEGORY_DEFAULT);
            startActivityForResult(sIntent, MainActivity.ACTIVITY_PICK_FILES);
        }else{
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType(mimetype);
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            startActivityForResult(intent, MainActivity.ACTIVITY_PICK_FILES);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Log.v(TAG, "file picked: halooo");
        // Only a successful pick with the matching request code is handled; cancelled picks and
        // other request codes fall through silently.
        if (resultCode == Activity.RESULT_OK && requestCode == MainActivity.ACTIVITY_PICK_FILES) {
            if (intent != null) {
                // Multiple selections arrive as ClipData items and a single one as the intent
                // data, so both paths end in one `onFilePicked` call per file.
                if (intent.getClipData()!= null) {
                    for (int index = 0; index < intent.getClipData().getItemCount(); index++) {
                        Uri uri = intent.getClipData().getItemAt(index).getUri();
                        onFilePicked(contentUriToFilePath(uri));
                    }
                } else {
                    Uri uri = intent.getData();
                    onFilePicked(contentUriToFilePath(uri));
                }
            }
        }
    }

    /**
     * Maps a URI to a readable local path: "content" URIs are copied into app storage, "file" URIs
     * return their path directly, and any other scheme, a null URI or an error returns null.
     */
    public static String contentUriToFilePath(Uri contentUri){
        try {
            if ("content".equalsIgnoreCase(contentUri.getScheme())) {
                return copyContentUriToLocalFilepath(contentUri);
            } else if ("file".equalsIgnoreCase(contentUri.getScheme())) {
                return contentUri.getPath();
            }
        } catch (Exception e) {
            MiServer.logv(mInstance, "ERR content uri to filepath: " + e);
        }
        return null;
    }

    /**
     * Copies the content behind a URI to a local file named after its display name and returns
     * that path, or null on any error such as a missing display name row or an unreadable stream.
     */
    public static String copyContentUriToLocalFilepath(Uri contentUri) {
        try {
            String[] projection = { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
            Cursor returnCursor = mInstance.getContentResolver().query(contentUri, projection, null, null, null);
            int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            returnCursor.moveToFirst();
            // keep only the last path segment so the name cannot leave the target folder
            String filename = new File(returnCursor.getString(nameIndex)).getName();
            returnCursor.close();
            // Files of unrecognised types go to the cache dir; the branches below redirect audio,
            // images and ".cr" data into folders under the user dir.
            String filepath = mInstance.getCacheDir() + "/" + filename;
            // `ext` is the whole lower-cased name and the checks use `contains`, so the order of
            // branches decides: "clip.mp3.png" matches the audio test first and goes to ringtones.
            String ext = filename.toLowerCase();

            if (
                    ext.contains(".mp4")||
                    ext.contains(".mp3")||
                    ext.contains(".m4a")||
                    ext.contains(".ogg")
            ){
                filepath = mInstance.getUserDir() + "/BaliCandra/ringtones";
                File fdir = new File(filepath);
                if(!fdir.exists())fdir.mkdirs();
                filepath += "/" + filename;
            }else if (
                    ext.contains(".jpg")||
                    ext.contains(".png")||
                    ext.contains(".jpeg")||
                    ext.contains(".bmp")||
                    ext.contains(".webp")
            ){
                filepath = mInstance.getUserDir() + "/BaliCandra/images";
                File fdir = new File(filepath);
                if(!fdir.exists())fdir.mkdirs();
                filepath += "/" + filename;
            }else if(ext.contains(".cr")){
                filepath = mInstance.getUserDir() + "/BaliCandra";
                File fdir = new File(filepath);
                if(!fdir.exists())fdir.mkdir();
                filepath += "/balicandra.cr";
            }

            // Streams the content in 4096-byte chunks, overwriting any existing file of the same
            // name; `read` returns -1 at end of stream, which ends the loop.
            File file = new File(filepath);
            InputStream inputStream = mInstance.getContentResolver().openInputStream(contentUri);
            OutputStream outputStream = new FileOutputStream(file);
            int read = 0;
            final byte[] buffers = new byte[4096];
            while ((read = inputStream.read(buffers)) != -1) {
                outputStream.write(buffers, 0, read);
            }

            outputStream.flush();

            outputStream.close();
            inputStream.close();

            return filepath;
        } catch (Exception e) {
            MiServer.logv(mInstance, "ERR Read Content Scheme: " + e);
            return null;
        }
    }

    /**
     * Reads the legacy "_data" column for a URI and returns its first row's value, or null when
     * the cursor is null, empty or the query throws; the cursor is closed in `finally` on every
     * path.
     */
    public static String getDataColumn(Context context, Uri uri, String selection,
                                String[] selectionArgs) {

        Cursor cursor = null;
        final String column = "_data";
        final String[] projection = {
                column
        };

        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs,
                    null);
            if (cursor != null && cursor.moveToFirst()) {
                final int column_index = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(column_index);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    /**
     * Shares plain text with the same fallback chain as `shareFile`, but `backupPackage` stays
     * empty in every branch here, so a failed alternate always ends with the not-installed toast.
     */
    public void shareText(String text, String app){
        String name = "";
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, text);
            intent.setType("text/plain");

            boolean failed = false;
            String triedPackage = "";
            String backupPackage = "";

            // Same mapping as in `shareFile` minus the storage services and one video app that
            // `shareFile` also lists.
            if (app.equalsIgnoreCase("com.instagram.android")){
                failed = true;
                triedPackage = "com.instagram.lite";
                name = "Instagram ";
            }else if (app.equalsIgnoreCase("com.facebook.katana")){
                failed = true;
                triedPackage = "com.facebook.lite";
                name = "Facebook ";
            }else if (app.equalsIgnoreCase("com.twitter.android")){
                failed = true;
                triedPackage = "com.twitter.android.lite";
                name = "Twitter ";
            }else if (app.equalsIgnoreCase("com.google.android.apps.docs")){
                failed = true;
                name = "Google Drive ";
            }else if (app.equalsIgnoreCase("com.whatsapp")){
                failed = true;
                triedPackage = "com.whatsapp.w4b";
                name = "WhatsApp ";
            }else if (app.equalsIgnoreCase("org.telegram.messenger")){
                failed = true;
                triedPackage = "org.thunderdog.challegram";
                name = "Telegram ";
            }

            if (!TextUtils.isEmpty(app))
                intent.setPackage(app);

            try {
                startActivity(intent);
                failed = false;
            } catch (Exception e) {
                e.printStackTrace();
                if(TextUtils.isEmpty(triedPackage)) showToast("Aplikasi "+name+"tidak terinstal!", Toast.LENGTH_SHORT);
            }

            if (failed && !TextUtils.isEmpty(triedPackage)){
                try {
                    intent.setPackage(triedPackage);
                    startActivity(intent);
                }catch (Exception e){
                    e.printStackTrace();
                    if(TextUtils.isEmpty(backupPackage)) showToast("Aplikasi "+name+"tidak terinstal!", Toast.LENGTH_SHORT);
                    if (!TextUtils.isEmpty(backupPackage)){
                        try {
                            intent.setPackage(backupPackage);
                            startActivity(intent);
                        }catch (Exception ex){
                            ex.printStackTrace();
                            showToast("Aplikasi "+name+"tidak terinstal!", Toast.LENGTH_SHORT);
                        }
                    }
                }
            }

        }catch(Exception e){
            e.printStackTrace();
            showToast("Aplikasi "+name+"tidak terinstal!", Toast.LENGTH_SHORT);
        }
    }

    /**
     * Adds three subfolders and two JSON files of `folder` to the zip at `zippath`; a single try
     * covers all five additions, so an exception from one skips the rest and is only printed.
     */
    public void zipCreateFromFolder(String zippath, String folder, String exclude){
        try {
            ZipParameters parameters = new ZipParameters();


            ZipFile zipFile = new ZipFile(zippath);
            zipFile.addFolder(new File(folder+"/notes"), parameters);
            zipFile.addFolder(new File(folder+"/otoncache"), parameters);
            zipFile.addFolder(new File(folder+"/periods"), parameters);
            zipFile.addFile(new File(folder+"/myperiods.json"), parameters);
            zipFile.addFile(new File(folder+"/searchhistory.json"), parameters);
        } catch (Exception e) {
            System.out.println(e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Extracts every entry into `destination` using the given password; a null password throws
     * inside the try and is only printed.
     */
    public void zipExtract(String zippath, String destination, String password){
        try {
            ZipFile zipFile = new ZipFile(zippath, password.toCharArray());
            zipFile.extractAll(destination);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the soft keyboard by passing the decor view's window token, which covers whichever
     * view holds focus in this window.
     */
    public void hideKeyboard(){
        InputMethodManager imm = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }

    /**
     * Returns manufacturer and model joined by a space, for example "Acme A1".
     */
    public String getDeviceName(){
        String mf = Build.MANUFACTURER;
        String mm = Build.MODEL;
        return mf+" "+mm;
    }

    /**
     * Reads the integer `versionCode` of this package, 0 if the lookup fails.
     */
    public int getVersionCode(){
        int ver = 0;
        try {
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            ver = pinfo.versionCode;
        }catch (Exception e){
            e.printStackTrace();
        }
        return ver;
    }

    /**
     * From API 24 the APK is offered through a content URI from the ".provider" authority, not the
     * ".qtprovider" one used elsewhere, with read access granted; earlier versions use a raw file
     * URI with the APK MIME type. `setFlags` replaces all flags, and a missing installer throws to
     * the caller.
     */
    public void appInstallUpdate(String filepath){
        File file = new File(filepath);

        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri apkUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", file);
            intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            intent.setData(apkUri);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            Uri apkUri = Uri.fromFile(file);
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        startActivity(intent);
    }

    public boolean isSystemThemeDark(){
        // Masks out the night-mode bits of `uiMode`, so only UI_MODE_NIGHT_YES returns true; "not
        // night" and "undefined" both return false.
        return (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    public String getDefaultSystemFontName() {
       return "sans-serif";
    }

    public void requestPostNotificationPermission(){
        // Runtime notification permission exists only from API 33, so older versions skip the
        // request; its request code is separate from REQUEST_ID_MULTIPLE_PERMISSIONS.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 8);
            }
        }
    }

    /**
     * Collects every listed permission not yet granted, with the exact-alarm check only from API
     * 31 and notifications only from API 33, and asks for all of them in one request; nothing is
     * requested when the list is empty.
     */
    public void checkAndRequestPermissions(){
        List<String> listPermissionsNeeded = new ArrayList<>();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.SCHEDULE_EXACT_ALARM) != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(Manifest.permission.SCHEDULE_EXACT_ALARM);
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
                listPermissionsNeeded.add(Manifest.permission.POST_NOTIFICATIONS);
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            listPermissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.VIBRATE) != PackageManager.PERMISSION_GRANTED) listPermissionsNeeded.add(Manifest.permission.VIBRATE);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) listPermissionsNeeded.add(Manifest.permission.BLUETOOTH);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) listPermissionsNeeded.add(Manifest.permission.READ_CALENDAR);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) listPermissionsNeeded.add(Manifest.permission.WRITE_CALENDAR);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_SETTINGS) != PackageManager.PERMISSION_GRANTED) listPermissionsNeeded.add(Manifest.permission.WRITE_SETTINGS);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WAKE_LOCK) != PackageManager.PERMISSION_GRANTED) listPermissionsNeeded.add(Manifest.permission.WAKE_LOCK);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.MODIFY_AUDIO_SETTINGS) != PackageManager.PERMISSION_GRANTED) listPermissionsNeeded.add(Manifest.permission.MODIFY_AUDIO_SETTINGS);
        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]),REQUEST_ID_MULTIPLE_PERMISSIONS);
        }
    }

   /**
    * Asks only for fine location, and only when it is not already granted.
    */
   public void requestPermissionLocation(){
       List<String> listPermissionsNeeded = new ArrayList<>();
       if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
           listPermissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
       if (!listPermissionsNeeded.isEmpty()) {
           ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]),REQUEST_ID_MULTIPLE_PERMISSIONS);
       }
   }

   /**
    * From API 29 returns the first external media dir of this app; below that, the root of public
    * external storage. Ringtones, images, TTS cache and the ".cr" import all live under this path.
    */
   public String getUserDir(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return getExternalMediaDirs()[0].getAbsolutePath();
        }else {
            return Environment.getExternalStoragePublicDirectory(null).getAbsolutePath();
        }
   }

   public String dataBackup(){
        return dataBackup(this);
   }

   public String dataRestore(){
        return dataRestore(this);
   }

    /**
     * Zips the listed items from the app's files dir, encrypts the zip into balicandra.bcb in the
     * user files dir and deletes the plain zip. Returns "" on success or the exception message on
     * failure, and that message may itself be null.
     */
    public static String dataBackup(Context context){
        String pathZip = "";
        try {
            String userDir = MiServer.userFilesDir(context);
            String appDir = MiServer.getAppDataDir(context)+"/files";
            String fpZip = userDir + "/balicandra.zip";
            String fpEnc = userDir + "/balicandra.bcb";

            File fileZip = new File(fpZip);
            // Removing an old zip first means zip4j starts a fresh archive instead of adding
            // entries to the previous one.
            if (fileZip.exists()) fileZip.delete();

            ZipParameters parameters = new ZipParameters();
            ZipFile zipFile = new ZipFile(fpZip);

            String[] files = {
                    "history_open",
                    "notes-v3",
                    "otoncache",
                    "periods",
                    "reminders-v2",
                    "trips-v2",
                    "balicandra.ini",
                    "bookmarks.json",
                    "books_current.json",
                    "books_favorite.json",
                    "card_orders-v2.json",
                    "dewasa-query.csv",
                    "events-id.csv",
                    "feedback_unsave.json",
                    "myperiods.json",
                    "read_histories.json",
                    "rerainan.csv",
                    "searchhistory.json",
            };
            // Items that do not exist are skipped; a directory is added with its own name as the
            // entry root, so on restore it comes back under the same relative path.
            for (String f: files){
                File file = new File(appDir+"/"+f);
                if (file.exists()){
                    if (file.isDirectory()){
                        zipFile.addFolder(file, parameters);
                    }else{
                        zipFile.addFile(file, parameters);
                    }
                }
            }

            File file = new File(fpZip);
            // The backup is readable only with the same key, which `dataRestore` passes to
            // `decrypt`.
            MiServer.encrypt(MiServer.reminderKey, file, new File(fpEnc));
            file.delete();
        }catch (Exception e){
            pathZip = e.getMessage();
            e.printStackTrace();
        }
        return pathZip;
    }

    /**
     * Decrypts balicandra.bcb into a temporary zip, extracts it over the app's files dir
     * (same-named files are replaced) and deletes the zip; uses the same "" or error-message
     * return rule as `dataBackup`.
     */
    public static String dataRestore(Context context){
        String pathZip = "";
        try {
            String userDir = MiServer.userFilesDir(context);
            String appDir = MiServer.getAppDataDir(context)+"/files";
            String fpZip = userDir + "/balicandra.zip";
            String fpEnc = userDir + "/balicandra.bcb";

            File fileEnc = new File(fpEnc);
            File fileZip = new File(fpZip);
            MiServer.decrypt(MiServer.reminderKey, fileEnc, fileZip);

            ZipFile zipFile = new ZipFile(fpZip);
            zipFile.extractAll(appDir);
            fileZip.delete();
        }catch (Exception e){
            pathZip = e.getMessage();
            e.printStackTrace();
        }
        return pathZip;
    }

    /**
     * Launches the engine's data check activity under CHECK_TTS_CODE.
     */
    private void checkTTS() {
        Intent check = new Intent();
        check.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
        startActivityForResult(check, CHECK_TTS_CODE);
    }

    /**
     * True as soon as the TextToSpeech object exists, which `onCreate` sets before `onInit` has
     * fired.
     */
    public boolean ttsIsReady() {
        if (textToSpeech == null)return false;
        return true;
    }

    /**
     * Acts as a toggle: while the engine is speaking, a call only stops it and returns. Otherwise
     * the text is turned into a wav named by its MD5 under the cache folder, so repeating the same
     * text reuses the file and reports at once, while new text is synthesized and reported by the
     * listener's `onDone`.
     */
    public void ttsSpeak(String txt){
        try {
            if (textToSpeech == null)return;
            if (textToSpeech.isSpeaking()){
                textToSpeech.stop();
                return;
            }

            // Empty text starts nothing, and the previous request's fields stay as they were.
            if (TextUtils.isEmpty(txt))return;

            String dir = getUserDir()+"/BaliCandra/cache";
            new File(dir).mkdirs();
            String filepath = dir + "/"+MiServer.md5(txt)+".wav";
            // Both fields must be set before synthesis starts, because the completion listener
            // reads `currentTtsFilepath` to find the output.
            currentTtsMessage = txt;
            currentTtsFilepath = filepath;

            File file = new File(currentTtsFilepath);
            if (file.exists()){
                onTtsFileReady(currentTtsFilepath);
            }else {
                new Random().nextInt(100);
                textToSpeech.synthesizeToFile(txt, null, new File(filepath), ttsUtteranceID);
            }
        }catch (Exception e){
            e.printStackTrace();
            MiServer.logv(this,"Error: tts speak: "+e);
        }
    }

    public void ttsStop(){
        if (textToSpeech != null) textToSpeech.stop();
    }

    /**
     * Stops speech and releases the engine; the field keeps its reference afterwards.
     */
    public void ttsShutdown(){
        if (textToSpeech != null) {
            textToSpeech.stop();
            textToSpeech.shutdown();
        }
    }

    /**
     * Opens the system TTS settings by action string; a device without that screen throws from
     * `startActivity`.
     */
    public void ttsOpenSettings(){
        Intent intent = new Intent();
        intent.setAction("com.android.settings.TTS_SETTINGS");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    native void onTtsFileReady(String filepath);

    /**
     * Posts to the UI thread, so any thread can call it, including the billing and TTS callbacks.
     */
    public void showToast(String s, int length){
        runOnUiThread(() -> {
            Toast.makeText(this,s, length).show();
        });
    }

    /**
     * Asks for a viewer of the "resource/folder" type; `resolveActivityInfo` is checked first so a
     * device with no matching file manager gets a toast instead of an ActivityNotFoundException.
     */
    public void openFolder(String folder){

        //intent to open folder
        Uri selectedUri = Uri.parse( folder );
        Intent intent = new Intent( Intent.ACTION_VIEW );
        intent.setDataAndType( selectedUri, "resource/folder" );

        if(intent.resolveActivityInfo( getPackageManager(), 0 ) != null )
        {

            startActivity( intent );
        }
        else
        {
            // if you reach this place, it means there is no any file
            // explorer app installed on your device
            showToast("Install aplikasi file manager untuk membuka folder.", Toast.LENGTH_LONG);
        }
    }

    /**
     * Loads all saved config before toggling the prayer alarm, so the toggle works from the stored
     * settings.
     */
    public void testAlarmTrisandya(){
        MiServer.readAllConfig(this);
        MiServer.toggleAlarmTrisandya(this);
    }


    /**
     * Opens the vendor's autostart or battery whitelist screen for the lower-cased Build.BRAND;
     * the case labels work because the brand fields are final and initialised with literals,
     * making them compile-time constants. Three brand strings share one handler, and an unknown
     * brand does nothing.
     */
    public void requestAutoStartPermission(){
        String brand = Build.BRAND.toLowerCase();
        switch (brand){
            case BRAND_ASUS:
                autoStartAsus(this);
                break;
            case BRAND_XIAOMI:
                autoStartXiaomi(this);
                break;
            case BRAND_LETV:
                autoStartLetv(this);
                break;
            case BRAND_HONOR:
                autoStartHonor(this);
                break;
            case BRAND_ONEPLUS:
                autoStartOnePlus(this);
                break;
            case BRAND_OPPO:
                autoStartOppo(this);
                break;
            case BRAND_VIVO:
                autoStartVivo(this);
                break;
            case BRAND_SAMSUNG:
                autoStartSamsung(this);
                break;
            case BRAND_NOKIA:
                autoStartNokia(this);
                break;
            case BRAND_POCO:
                autoStartXiaomi(this);
                break;
            case BRAND_REDMI:
                autoStartXiaomi(this);
                break;
        }
    }

    /**
     * Reports whether the vendor manager package for this brand is installed, using the same brand
     * mapping as `requestAutoStartPermission`; two brands accept either of two packages, and
     * unknown brands return false. A true result says the package exists, not that its screen will
     * open.
     */
    public boolean hasAutoStartManager(){
        boolean result = false;
        String brand = Build.BRAND.toLowerCase();
        if (brand.equalsIgnoreCase(BRAND_ASUS)) {
            result = isPackageExists(this, PACKAGE_ASUS_MAIN);
        }else if (brand.equalsIgnoreCase(BRAND_XIAOMI)) {
            result = isPackageExists(this, PACKAGE_XIAOMI_MAIN);
        }else if (brand.equalsIgnoreCase(BRAND_REDMI)) {
            result = isPackageExists(this, PACKAGE_XIAOMI_MAIN);
        }else if (brand.equalsIgnoreCase(BRAND_POCO)) {
            result = isPackageExists(this, PACKAGE_XIAOMI_MAIN);
        }else if (brand.equalsIgnoreCase(BRAND_LETV)) {
            result = isPackageExists(this, PACKAGE_LETV_MAIN);
        }else if (brand.equalsIgnoreCase(BRAND_HONOR)) {
            result = isPackageExists(this, PACKAGE_HONOR_MAIN);
        }else if (brand.equalsIgnoreCase(BRAND_OPPO)) {
            result = isPackageExists(this, PACKAGE_OPPO_MAIN);
            if(!result) result = isPackageExists(this, PACKAGE_OPPO_FALLBACK);
        }else if (brand.equalsIgnoreCase(BRAND_VIVO)) {
            result = isPackageExists(this, PACKAGE_VIVO_MAIN);
            if (!result) result = isPackageExists(this, PACKAGE_VIVO_FALLBACK);
        }else if (brand.equalsIgnoreCase(BRAND_NOKIA)) {
            result = isPackageExists(this, PACKAGE_NOKIA_MAIN);
        }else if (brand.equalsIgnoreCase(BRAND_ONEPLUS)) {
            result = isPackageExists(this, PACKAGE_ONEPLUS_MAIN);
        }else if (brand.equalsIgnoreCase(BRAND_SAMSUNG)) {
            result = isPackageExists(this, PACKAGE_SAMSUNG_MAIN);
        }
        return result;
    }

    /**
     * Brand and package constants for one vendor family; the brand strings feed the switch and
     * comparisons above, the package names `isPackageExists`, and the component names
     * `startIntent`.
     */
    private final String BRAND_XIAOMI = "xiaomi";
    private final String BRAND_REDMI = "redmi";
    private final String BRAND_POCO = "poco";
    private final String PACKAGE_XIAOMI_MAIN = "com.miui.securitycenter";
    private final String PACKAGE_XIAOMI_COMPONENT = "com.miui.permcenter.autostart.AutoStartManagementActivity";
    /**
     * Returns silently when the manager package is missing, then tries the main component and,
     * only if that throws, the fallback component.
     */
    private void autoStartAsus(Context context) {
        if (!isPackageExists(context, PACKAGE_ASUS_MAIN)) return;

        try {
            startIntent(context, PACKAGE_ASUS_MAIN, PACKAGE_ASUS_COMPONENT);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                startIntent(context, PACKAGE_ASUS_MAIN, PACKAGE_ASUS_COMPONENT_FALLBACK);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    /**
     * One known component; failures are printed and nothing else is tried.
     */
    private void autoStartXiaomi(Context context) {
        if (!isPackageExists(context, PACKAGE_XIAOMI_MAIN)) return;

        try {
            startIntent(context, PACKAGE_XIAOMI_MAIN, PACKAGE_XIAOMI_COMPONENT);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private final String BRAND_LETV = "letv";
    private final String PACKAGE_LETV_MAIN = "com.letv.android.letvsafe";
    private final String PACKAGE_LETV_COMPONENT = "com.letv.android.letvsafe.AutobootManageActivity";
    /**
     * Single-component attempt, returning early when the manager package is absent.
     */
    private void autoStartLetv(Context context) {
        if (!isPackageExists(context, PACKAGE_LETV_MAIN)) return;

        try {
            startIntent(context, PACKAGE_LETV_MAIN, PACKAGE_LETV_COMPONENT);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private final String BRAND_ASUS = "asus";
    private final String PACKAGE_ASUS_MAIN = "com.asus.mobilemanager";
    private final String PACKAGE_ASUS_COMPONENT = "com.asus.mobilemanager.powersaver.PowerSaverSettings";
    private final String PACKAGE_ASUS_COMPONENT_FALLBACK = "com.asus.mobilemanager.autostart.AutoStartActivity";
    private final String BRAND_HONOR = "honor";
    private final String PACKAGE_HONOR_MAIN = "com.huawei.systemmanager";
    private final String PACKAGE_HONOR_COMPONENT = "com.huawei.systemmanager.optimize.process.ProtectActivity";
    /**
     * Single-component attempt, returning early when the manager package is absent.
     */
    private void autoStartHonor(Context context) {
        if (!isPackageExists(context, PACKAGE_HONOR_MAIN)) return;

        try {
            startIntent(context, PACKAGE_HONOR_MAIN, PACKAGE_HONOR_COMPONENT);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private final String BRAND_ONEPLUS = "oneplus";
    private final String PACKAGE_ONEPLUS_MAIN = "com.oneplus.security";
    private final String PACKAGE_ONEPLUS_COMPONENT = "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity";
    /**
     * Single-component attempt, returning early when the manager package is absent.
     */
    private void autoStartOnePlus(Context context) {
        if (!isPackageExists(context, PACKAGE_ONEPLUS_MAIN)) return;

        try {
            startIntent(context, PACKAGE_ONEPLUS_MAIN, PACKAGE_ONEPLUS_COMPONENT);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private final String BRAND_OPPO = "oppo";
    private final String PACKAGE_OPPO_MAIN = "com.coloros.safecenter";
    private final String PACKAGE_OPPO_FALLBACK = "com.oppo.safe";
    private final String PACKAGE_OPPO_COMPONENT = "com.coloros.safecenter.permission.startup.StartupAppListActivity";
    private final String PACKAGE_OPPO_COMPONENT_FALLBACK = "com.oppo.safe.permission.startup.StartupAppListActivity";
    private final String PACKAGE_OPPO_COMPONENT_FALLBACK_A = "com.coloros.safecenter.startupapp.StartupAppListActivity";
    /**
     * Continues if either package exists and tries three package/component pairs in order, each
     * only after the previous one throws; when only the fallback package is installed, the first
     * attempt fails and the second one opens.
     */
    private void autoStartOppo(Context context) {
        if (!(isPackageExists(context, PACKAGE_OPPO_MAIN) || isPackageExists(context, PACKAGE_OPPO_FALLBACK))) return;

        try {
            startIntent(context, PACKAGE_OPPO_MAIN, PACKAGE_OPPO_COMPONENT);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                startIntent(context, PACKAGE_OPPO_FALLBACK, PACKAGE_OPPO_COMPONENT_FALLBACK);
            } catch (Exception ex) {
                ex.printStackTrace();
                try {
                    startIntent(context, PACKAGE_OPPO_MAIN, PACKAGE_OPPO_COMPONENT_FALLBACK_A);
                } catch (Exception exx) {
                    exx.printStackTrace();
                }
            }
        }
    }
    private final String BRAND_VIVO = "vivo";
    private final String PACKAGE_VIVO_MAIN = "com.iqoo.secure";
    private final String PACKAGE_VIVO_FALLBACK = "com.vivo.permissionmanager";
    private final String PACKAGE_VIVO_COMPONENT = "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity";
    private final String PACKAGE_VIVO_COMPONENT_FALLBACK = "com.vivo.permissionmanager.activity.BgStartUpManagerActivity";
    private final String PACKAGE_VIVO_COMPONENT_FALLBACK_A = "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager";
    /**
     * Same three-step chain as the previous vendor: main package, fallback package, then a second
     * component in the main package.
     */
    private void autoStartVivo(Context context) {
        if (!(isPackageExists(context, PACKAGE_VIVO_MAIN) || isPackageExists(context, PACKAGE_VIVO_FALLBACK))) return;

        try {
            startIntent(context, PACKAGE_VIVO_MAIN, PACKAGE_VIVO_COMPONENT);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                startIntent(context, PACKAGE_VIVO_FALLBACK, PACKAGE_VIVO_COMPONENT_FALLBACK);
            } catch (Exception ex) {
                ex.printStackTrace();
                try {
                    startIntent(context, PACKAGE_VIVO_MAIN, PACKAGE_VIVO_COMPONENT_FALLBACK_A);
                } catch (Exception exx) {
                    exx.printStackTrace();
                }
            }
        }
    }
    private final String BRAND_SAMSUNG = "samsung";
    private final String PACKAGE_SAMSUNG_MAIN = "com.samsung.android.lool";
    private final String PACKAGE_SAMSUNG_COMPONENT = "com.samsung.android.sm.ui.battery.BatteryActivity";
    private final String PACKAGE_SAMSUNG_COMPONENT_2 = "com.samsung.android.sm.battery.ui.usage.CheckableAppListActivity";
    private final String PACKAGE_SAMSUNG_COMPONENT_3 = "com.samsung.android.sm.battery.ui.BatteryActivity";
    /**
     * All three components belong to the same package and are tried in order until one starts.
     */
    private void autoStartSamsung(Context context) {
        if (!isPackageExists(context, PACKAGE_SAMSUNG_MAIN)) return;

        try {
            startIntent(context, PACKAGE_SAMSUNG_MAIN, PACKAGE_SAMSUNG_COMPONENT);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                startIntent(context, PACKAGE_SAMSUNG_MAIN, PACKAGE_SAMSUNG_COMPONENT_2);
            } catch (Exception ex) {
                ex.printStackTrace();
                try {
                    startIntent(context, PACKAGE_SAMSUNG_MAIN, PACKAGE_SAMSUNG_COMPONENT_3);
                } catch (Exception exx) {
                    exx.printStackTrace();
                }
            }
        }
    }
    private final String BRAND_NOKIA = "nokia";
    private final String PACKAGE_NOKIA_MAIN = "com.evenwell.powersaving.g3";
    private final String PACKAGE_NOKIA_COMPONENT = "com.evenwell.powersaving.g3.exception.PowerSaverExceptionActivity";
    /**
     * Single-component attempt, returning early when the manager package is absent.
     */
    private void autoStartNokia(Context context) {
        if (!isPackageExists(context, PACKAGE_NOKIA_MAIN)) return;

        try {
            startIntent(context, PACKAGE_NOKIA_MAIN, PACKAGE_NOKIA_COMPONENT);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Launches an explicit component and rethrows any failure; the nested catches in the autoStart
     * helpers depend on this rethrow to move on to the next candidate.
     */
    private void startIntent(Context context, String packageName, String component) throws Exception {
        try {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(packageName, component));
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;  // Throw ke bawah
        }
    }

    /**
     * Linear scan of installed applications for an exact package name; from Android 11 the list
     * only holds packages visible to this app, so an installed but hidden package reads as absent.
     */
    private Boolean isPackageExists(Context context, String targetPackage) {
        List<ApplicationInfo> apps = context.getPackageManager().getInstalledApplications(0);
        for (ApplicationInfo info : apps) {
            if (info.packageName.equals(targetPackage)) return true;
        }
        return false;
    }

    /**
     * Opens this app's details page, falling back to the generic app list when that fails; the
     * fallback launch is not guarded.
     */
    public void openApplicationInfo() {
        try {
            //Open the specific App Info page:
            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivity(intent);
        } catch (Exception e) {
            //Open the generic Apps page:
            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
            startActivity(intent);
        }
    }
    /**
     * Opens the battery optimisation list; any failure is silently ignored.
     */
    public void openBatteryOptimization(){
        try {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            startActivity(intent);
        }catch (Exception e){

        }
    }

    public boolean isScreenLandscape(){
        try {
            // Reads the `is_landscape` boolean resource; a missing resource or other error is
            // logged and gives false.
            return getResources().getBoolean(R.bool.is_landscape);
        }catch (Exception e){
            e.printStackTrace();
            MiServer.logv(this, "Error.isScreenLandscape: "+e);
        }
        return false;
    }

    public String readBatteryInfo(){
        String txt = "";
        try {
            // A null receiver registers nothing and returns the last sticky battery broadcast, so
            // this reads the current state without listening for changes.
            Intent intent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;

            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // Float division gives the percentage: level 45 of scale 100 is 45.0, and level 3 of
            // scale 4 is 75.0.
            float batteryPct = level * 100 / (float)scale;

            // Returns JSON such as {"level":45.0,"charging":true}, where charging is true for both
            // the charging and full states; "" if anything throws.
            JSONObject item = new JSONObject();
            item.put("level", batteryPct);
            item.put("charging", isCharging);
            txt = item.toString();
        }catch (Exception e){
            e.printStackTrace();
        }
        return txt;
    }

    /**
     * Opens the URL with whichever app handles ACTION_VIEW for it; a failure is only printed.
     */
    public void openUrlWithExternalBrowser(String url){
        try {
            Uri webpage = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(webpage);
            startActivity(intent);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Opens the URL in a Custom Tab with default styling; errors are printed and logged.
     */
    public void openUrlUsingCustomTabIntent(String url) {
        try {
            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            CustomTabsIntent customTabsIntent = builder.build();
            customTabsIntent.launchUrl(this, Uri.parse(url));
        } catch (Exception e) {
            e.printStackTrace();
            MiServer.logv(this, "openUrlUsingCustomTabIntent: "+e);
        }
    }

    /**
     * Pins one home-screen shortcut whose id is "pin-" + title, so the same title reuses the same
     * id. Shows a toast when the launcher does not support pinning.
     */
    public void addShortcutToHomeScreen(String title, String actionUrl, String icon){
        if (ShortcutManagerCompat.isRequestPinShortcutSupported(this)) {
            ShortcutInfoCompat.Builder shortcutBuilder = new ShortcutInfoCompat.Builder(this, "pin-"+title);
            Intent shortcutIntent = null;

            // `indexOf > 0` treats the value as a local PDF only when ".pdf" appears after the
            // first character; such shortcuts open the file through the ".qtprovider"
            // FileProvider, and everything else reopens this activity.
            if (actionUrl.indexOf(".pdf") > 0){
                File file = new File(actionUrl);
                Uri uri = FileProvider.getUriForFile(this, getPackageName()+".qtprovider", file);
                shortcutIntent = new Intent(Intent.ACTION_VIEW, uri);
                shortcutIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }else {
                shortcutIntent = new Intent(this, MainActivity.class);
                // Shortcut intents must carry an action, so ACTION_MAIN is set; the "ACTION_OPEN"
                // extra reaches the native side through `onNewIntent` and `appArg`.
                shortcutIntent.setAction(Intent.ACTION_MAIN);
                shortcutIntent.putExtra("ACTION_OPEN", actionUrl);
            }
            shortcutBuilder.setIntent(shortcutIntent);
            shortcutBuilder.setShortLabel(title);

            Bitmap bitmap = null;
            // An icon path that decodes is scaled to 128x128; an empty path or an undecodable file
            // falls back to the app icon resource.
            if (!icon.equalsIgnoreCase("")) {
                Bitmap bmp = BitmapFactory.decodeFile(icon);
                if (bmp != null) {
                    bitmap = Bitmap.createScaledBitmap(bmp, 128, 128, true);
                }
            }
            if (bitmap != null) shortcutBuilder.setIcon(IconCompat.createWithBitmap(bitmap));
            else shortcutBuilder.setIcon(IconCompat.createWithResource(this, R.drawable.icon));

            ShortcutInfoCompat shortcutInfo = shortcutBuilder.build();
            ShortcutManagerCompat.requestPinShortcut(this, shortcutInfo, null);
        }else{
            showToast("Tidak dapat membuat shortcut di layar utama!", Toast.LENGTH_SHORT);
        }
    }

    /**
     * Publishes a launcher shortcut with id "dyn-" + title that always reopens this activity with
     * the "ACTION_OPEN" extra; pushing the same title again updates the existing shortcut rather
     * than adding one.
     */
    public void addDynamicShortcut(String title, String actionUrl, String icon){
        ShortcutInfoCompat.Builder shortcutBuilder = new ShortcutInfoCompat.Builder(this, "dyn-"+title);
        Intent shortcutIntent = new Intent(this, MainActivity.class);
        shortcutIntent.setAction(Intent.ACTION_MAIN);
        shortcutIntent.putExtra("ACTION_OPEN", actionUrl);
        shortcutBuilder.setIntent(shortcutIntent);
        shortcutBuilder.setShortLabel(title);

        Bitmap bitmap = null;
        if (!icon.equalsIgnoreCase("")) {
            Bitmap bmp = BitmapFactory.decodeFile(icon);
            if (bmp!=null) {
                bitmap = Bitmap.createScaledBitmap(bmp, 128, 128, true);
            }
        }
        if (bitmap != null) shortcutBuilder.setIcon(IconCompat.createWithBitmap(bitmap));
        else shortcutBuilder.setIcon(IconCompat.createWithResource(this, R.drawable.icon));

        ShortcutInfoCompat shortcutInfo = shortcutBuilder.build();
        ShortcutManagerCompat.pushDynamicShortcut(this, shortcutInfo);
    }

    public void removeAllDynamicShortcuts(){
        ShortcutManagerCompat.removeAllDynamicShortcuts(this);
    }

    /**
     * From API 26, and only where the launcher supports it, requests a pinned widget with a
     * broadcast callback aimed at the widget provider. The success toast appears right after the
     * request, before the user confirms; older versions, unsupported launchers and errors all end
     * in the manual-add toast.
     */
    public void addWidgetToHomeScreen(){
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AppWidgetManager appWidgetManager = getSystemService(AppWidgetManager.class);
                ComponentName myWidgetProvider = new ComponentName(this, BaliCandraWidget.class);

                if (appWidgetManager.isRequestPinAppWidgetSupported()) {
                    Intent widgetIntent = new Intent(this, BaliCandraWidget.class);
                    PendingIntent pinnedWidgetCallbackIntent = PendingIntent.getBroadcast(
                            this,
                            0,
                            widgetIntent,
                            MiServer.getPendingIntentFlags());
                    appWidgetManager.requestPinAppWidget(myWidgetProvider, null, pinnedWidgetCallbackIntent);
                    showToast("Widget berhasil ditambahkan!", Toast.LENGTH_SHORT);
                    return;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            MiServer.logv(this, "addWidgetToHomeScreen: "+e);
        }
        showToast("Tidak dapat menambahkan widget. Silahkan tambahkan secara manual melalui Home Screen HP!", Toast.LENGTH_LONG);
    }

    public void startAlarmService(){
        startAlarmService(this);
    }

    /**
     * Starts the foreground service only when it reports it is not running. From API 26 the start
     * is posted to the main looper so it can be called from any thread; older versions use a plain
     * `startService`.
     */
    public static void startAlarmService(Context context){
        try {
            if (!BaliCandraForegroundService.isServiceRunning()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Android O (API 26) atau lebih tinggi, gunakan startForegroundService
                    // Buat handler untuk mengeksekusi startForegroundService di main thread
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Jalankan startForegroundService di main thread
                                Intent serviceIntent = new Intent(context, BaliCandraForegroundService.class);
                                ContextCompat.startForegroundService(context, serviceIntent);
                            }catch (Exception e){
                                MiServer.logv(context, "Error.startAlarmService2: "+e);
                                e.printStackTrace();
                            }
                        }
                    });
                } else {
                    // Versi SDK di bawah Android O
                    context.startService(new Intent(context, BaliCandraForegroundService.class));
                }
            }
        }catch (Exception e){
            MiServer.logv(context, "Error.startAlarmService: "+e);
            e.printStackTrace();
        }
    }

    /**
     * Stops the foreground service; errors are logged and printed.
     */
    public static void stopAlarmService(Context context){
        try {
            context.stopService(new Intent(context, BaliCandraForegroundService.class));
        }catch (Exception e){
            MiServer.logv(context, "Error.stopAlarmService: "+e);
            e.printStackTrace();
        }
    }

    /**
     * Google Play Billing
     */
    private BillingClient billingClient = null;
    /**
     * Product id used by the details query, the purchase and the price callback; set through
     * `billing_setCurrentProductId`.
     */
    String currentProductId = "";
    /**
     * One of "details", "buy" or "restore"; read only after the billing connection is set up, so
     * it must be set before `billing_processAction`.
     */
    String currentBillingAction = "";
    /**
     * Replaced by every product details response and read by `billing_getFormattedPrice` and
     * `billing_purchaseProduct`.
     */
    List<ProductDetails> m_productDetailsList = new ArrayList<>();
    /**
     * Receives purchase results from the billing flow: on OK each purchase is processed, while
     * cancellation and other codes are only logged.
     */
    private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(@NonNull BillingResult billingResult,
                                       @Nullable List<Purchase> purchases) {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                    && purchases != null) {
                for (Purchase purchase : purchases) {
                    billing_handlePurchase(purchase);
                }
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                Log.v(TAG, "Purchase dicancel");
                // Handle an error caused by a user cancelling the purchase flow.
            } else {
                Log.v(TAG, "Purchase tidak berhasil");
                // Handle any other error codes.
            }
        }
    };
    /**
     * Builds a new client and connects it each time; the work chosen by `currentBillingAction`
     * runs only once the connection succeeds.
     */
    public void billing_processAction(){
        billing_init();
        billing_connect();
    }
    public void billing_init(){
        Log.v(TAG, "billing init...");
        billingClient = BillingClient.newBuilder(this).setListener(purchasesUpdatedListener).enablePendingPurchases().build();
    }
    /**
     * On setup success, "details" and "buy" query the product and "restore" reads purchase
     * history; other values and failed setups do nothing. A dropped connection reconnects at once
     * with the same listener.
     */
    public void billing_connect(){
        Log.v(TAG, "Biling connecting...");
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    Log.v(TAG, "Biling connected...");
                    if (currentBillingAction.equalsIgnoreCase("details") || currentBillingAction.equalsIgnoreCase("buy")) {
                        billing_checkProducts();
                    }else if (currentBillingAction.equalsIgnoreCase("restore")) {
                        billing_restorePurchases();
                    }
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                billing_connect();
            }
        });
    }
    /**
     * Ignores purchases not yet in the PURCHASED state; completed ones are consumed so the
     * one-time product can be bought again, and after a successful consume each product id in the
     * purchase goes to the native side.
     */
    void billing_handlePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            Log.v(TAG, "Purchase belum selesai");
            return;
        }
        ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String outToken) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    for (String prodId : purchase.getProducts()) {
                        onProductAlreadyPurchased(prodId);
                    }
                }
            }
        };
        billingClient.consumeAsync(consumeParams, listener);
    }

    /**
     * Queries the in-app purchase history and reports every product id in every record, including
     * products already consumed; an empty history is only logged.
     */
    public void billing_restorePurchases(){
        QueryPurchaseHistoryParams queryPurchaseHistoryParams =
                QueryPurchaseHistoryParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build();

        billingClient.queryPurchaseHistoryAsync(
                queryPurchaseHistoryParams,
                new PurchaseHistoryResponseListener() {
                    @Override
                    public void onPurchaseHistoryResponse(@NonNull BillingResult billingResult,
                                                          @Nullable List<PurchaseHistoryRecord> purchasesHistoryList) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            if(purchasesHistoryList.size()>0){
                                for (PurchaseHistoryRecord p : purchasesHistoryList) {
                                    for (String prodId : p.getProducts()) {
                                        onProductAlreadyPurchased(prodId);
                                    }
                                }
                            }else{
                                Log.v("TAG", "In APP Not Found To Restore");
                            }
                        }
                    }
                }
        );
    }

    /**
     * Queries details for the single `currentProductId`, stores the response list, reports the
     * one-time price of the matching product, and for "buy" goes straight on to the purchase.
     */
    public void billing_checkProducts(){
        ImmutableList<QueryProductDetailsParams.Product> productList = ImmutableList.of(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(currentProductId)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build());

        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build();

        billingClient.queryProductDetailsAsync(params,
                new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                        m_productDetailsList = productDetailsList;
                        for(int i=0;i<m_productDetailsList.size(); i++) {
                            ProductDetails p = m_productDetailsList.get(i);
                            if(p.getProductId().equalsIgnoreCase(currentProductId)){
                                onProductPriceAvailable(p.getOneTimePurchaseOfferDetails().getFormattedPrice());
                            }
                        }
                        if(currentBillingAction.equalsIgnoreCase("buy")) {
                            billing_purchaseProduct();
                        }
                    }
                }
        );
    }
    native void onProductAlreadyPurchased(String productId);
    native void onProductPriceAvailable(String price);

    /**
     * Looks up a price in the cached details list by case-insensitive id; returns "" when details
     * have not been loaded or no product matches.
     */
    public String billing_getFormattedPrice(String id){
        for(int i=0;i<m_productDetailsList.size(); i++) {
            ProductDetails p = m_productDetailsList.get(i);
            if(p.getProductId().equalsIgnoreCase(id)){
                return p.getOneTimePurchaseOfferDetails().getFormattedPrice();
            }
        }
        return "";
    }

    /**
     * Launches the purchase flow for the first cached product matching `currentProductId` and
     * stops searching; the outcome arrives through `purchasesUpdatedListener`. With no match
     * nothing is launched.
     */
    public void billing_purchaseProduct(){
        ProductDetails productDetails;

        for (int i = 0; i < m_productDetailsList.size(); i++){
            productDetails = m_productDetailsList.get(i);
            Log.v(TAG, "Proses pembelian produk2..."+productDetails.getProductId());
            if(productDetails.getProductId().equalsIgnoreCase(currentProductId)){
                ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = ImmutableList.of(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(productDetails)
                                .build()
                );
                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList).build();
                BillingResult billingResult = billingClient.launchBillingFlow(MainActivity.this, billingFlowParams);
                break;
            }
        }
    }

    /**
     * Must be called before `billing_processAction`, because the connection callback reads this
     * value to decide what to do.
     */
    public void billing_setCurrentBillingAction(String action){
        currentBillingAction = action;
    }
    /**
     * Must be set before a "details" or "buy" action, because the product query and purchase both
     * match on this id.
     */
    public void billing_setCurrentProductId(String prodId){
        currentProductId = prodId;
    }
}
