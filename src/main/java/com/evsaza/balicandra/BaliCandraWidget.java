/*
 * Draws the home-screen calendar widget for the current day. updateAppWidget loads the native
 * calendar library and reads several inputs from the app data directory: holiday CSV files, an
 * events CSV, balicandra.ini settings and screen.info. It asks MiServer.loadSakaMillis for a JSON
 * description of today and keeps it in the static reader. It then fills the static views
 * RemoteViews with text, colours, font sizes and one of three layouts, calling
 * updateBlockLeftRight for each configurable side cell. List rows are saved as JSON files, the
 * list is bound to WidgetListService, and onReceive turns list-row taps into a MainActivity
 * launch.
 */
package com.evsaza.balicandra;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;

/**
 * AppWidgetProvider that the system calls for widget broadcasts. onUpdate rebuilds every listed
 * widget, onEnabled and onDisabled start and stop the periodic refresh, and onReceive also handles
 * taps on list rows.
 */
public class BaliCandraWidget extends AppWidgetProvider {
    /**
     * Shared between updateAppWidget and updateBlockLeftRight. It is replaced by a fresh
     * RemoteViews on each update, so updateBlockLeftRight may only run after updateAppWidget has
     * assigned it for the widget being drawn.
     */
    static RemoteViews views;
	/**
	 * Today's calendar JSON from MiServer.loadSakaMillis. updateBlockLeftRight reads its keys, so
	 * it must be assigned before any side cell is filled.
	 */
	static JSONObject reader;

    /**
     * Red and green are reassigned by updateAppWidget on every update to match the light or dark
     * theme, so their values depend on the last update that ran. Blue, white and black stay as
     * declared.
     */
    static int bcColorRed   = Color.parseColor("#C3362B");
    static int bcColorGreen = Color.parseColor("#317033");
    static int bcColorWhite = Color.parseColor("#ffffff");
    static int bcColorBlack = Color.parseColor("#000000");
    static int bcColorBlue  = Color.parseColor("#2196F3");

    /**
     * Layout codes that match the widgetInfoType values 1, 2 and 3 in balicandra.ini; a setting of
     * 0 there means the code is picked from the screen height.
     */
    public static int WIDGET_BESAR = 1; //tampilan lebih besar
    public static int WIDGET_KECIL = 2;
    public static int WIDGET_LIST  = 3; //list agenda


	// Native kalender library
    static {
        // Runs once, when the class is first initialised in the process. Android maps the name to
        // libbalicalendar.so, and loadLibrary throws UnsatisfiedLinkError if it cannot be found,
        // which would stop the class from loading at all.
        System.loadLibrary("balicalendar");
    }

	/**
	 * Sets the text of cell vid from reader, choosing what to show from the label source, which is
	 * one entry of the caturwara array in updateAppWidget. isSwap puts the urip number before the
	 * name, which updateAppWidget uses for the right-hand column. Certain days turn the cell red;
	 * otherwise the cell keeps the colour set earlier. Any error, such as a JSON key that does not
	 * exist, is logged and leaves the cell's text unset.
	 */
	void updateBlockLeftRight(int vid, String source, boolean isSwap) {
        try {
            boolean isPangelong = reader.getInt("isPangelong") == 1;
            boolean isNgunaratri = reader.getInt("isNgunaratri") == 1;
            boolean isKajengKliwon = reader.getInt("isKajengKliwon") == 1;
            reader.getInt("isRerainan");

            // Strips the label down to a JSON key suffix. For example "Panca wara" becomes
            // "Pancawara", "Watek Madya-Alit" becomes "WatekMadyaAlit", "Penanggal/Pangelong"
            // becomes "PenanggalPangelong" and "Urip Panca+Sapta" becomes "UripPancaSapta".
            source = source.replace(" ", "");
            source = source.replace("+", "");
            source = source.replace("-", "");
            source = source.replace("/", "");
            String strText = "";

            // The special labels are tested first, because the fallback below would otherwise look
            // up a single key such as "namaWatekMadyaAlit". The plain "Watek Madya" label does not
            // contain "WatekMadyaAlit", so it still reaches the fallback.
            if(source.contains("WatekMadyaAlit")) {
                strText = reader.getString("namaWatekMadya")+"-"+reader.getString("namaWatekAlit");

            } else if(source.contains("PenanggalPangelong")) {
                int intPenampakan = reader.getInt("penanggal");

                String strPenampakan = intPenampakan + "";
                // On ngunaratri days with penanggal below 15, two days are shown, so 7 becomes
                // "7/8". At 15 and above only the single number is shown.
                if(isNgunaratri && intPenampakan < 15) {
                    strPenampakan =  intPenampakan + "/" + (intPenampakan + 1);
                }

                if(isPangelong) {
                    strText = "Pangelong " + strPenampakan;
                } else {
                    strText = "Penanggal " + strPenampakan;
                }
            } else if(source.contains("UripPancaSapta")) {
                strText = "Urip "+reader.getString("uripPancaSapta");

            } else {
                // On Kajeng Kliwon the Triwara cell shows its name in red.
                if(isKajengKliwon && source.contains("Triwara")) {
                    strText = reader.getString("namaTriwara");
                    views.setInt(vid, "setTextColor", bcColorRed);

                } else if((isKajengKliwon || (reader.getInt("noSaptawara") == 3 && reader.getInt("noPancawara") == 4)
                                                 || (reader.getInt("noSaptawara") == 3 && reader.getInt("noPancawara") == 5)
                                                 || (reader.getInt("noPancawara") == 5)) && source.contains("Pancawara")) {

                    // Reached for a Pancawara label when the day is Kajeng Kliwon, when
                    // noPancawara is 5, or when noSaptawara is 3 with noPancawara 4. The cell
                    // shows the name and urip and turns red.
                    strText = reader.getString("namaPancawara")+" "+reader.getString("uripPancawara");
                    // For the right column, a name N with urip U is shown as "U N" instead of "N
                    // U".
                    if(isSwap) {
                        strText = reader.getString("uripPancawara")+" "+reader.getString("namaPancawara");

                    }
                    views.setInt(vid, "setTextColor", bcColorRed);

                } else if(((reader.getInt("noSaptawara") == 3 && reader.getInt("noPancawara") == 4)
                        || (reader.getInt("noSaptawara") == 3 && reader.getInt("noPancawara") == 5))
                        && source.contains("Saptawara")) {
                    // A Saptawara label turns red only when noSaptawara is 3 and noPancawara is 4
                    // or 5, with the same name/urip order rule as the Pancawara branch.
                    strText = reader.getString("namaSaptawara")+" "+reader.getString("uripSaptawara");
                    if(isSwap) {
                        strText = reader.getString("uripSaptawara")+" "+reader.getString("namaSaptawara");
                    }
                    views.setInt(vid, "setTextColor", bcColorRed);

                } else {
                    // Every other label is read as "nama" plus the stripped label; for example
                    // "Sasih" reads namaSasih and "Sad wara" reads namaSadwara. A label with no
                    // matching key makes getString throw, which lands in the catch below.
                    strText = reader.getString("nama" + source);
                }
            }
            // Only the red branches change the colour, so the other cells rely on updateAppWidget
            // having already applied the theme text colour before it calls this method.
            views.setTextViewText(vid, strText);

        } catch (Exception ex) {
            Log.v(MiServer.TAG, "Error.BCWidget.updateBlockLeftRight:" + ex);
        }
    }

	
	/**
	 * Rebuilds one widget from scratch. The steps run in order: load the native library, read
	 * holidays, events and settings, fetch today's JSON, choose layout and theme, fill the text
	 * and colours, write the list-row files, bind the list adapter and click intents, then push to
	 * appWidgetManager. Any exception after the theme check ends the whole update in the final
	 * catch, so nothing is pushed for that call.
	 */
	public void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {

        // Without the native library there is no calendar data, so the widget is left as it was
        // and only a log line is written.
        boolean nativeLoaded = MiServer.loadNativeLibrary();
        if(!nativeLoaded) {
            MiServer.logv(context, "ERROR: updateAppWidget native library access!");
            return;
        }

        boolean isSystemDarkTheme = false;
        try {
            // Keeps only the night-mode bits of uiMode. UI_MODE_NIGHT_UNDEFINED matches neither
            // case and leaves the light-theme value.
            int currentNightMode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            switch (currentNightMode) {
                case Configuration.UI_MODE_NIGHT_NO:
                    // Night mode is not active, we're using the light theme
                    break;
                case Configuration.UI_MODE_NIGHT_YES:
                    // Night mode is active, we're using dark theme
                    isSystemDarkTheme = true;
                    break;
            }
        } catch (Exception ex) {
            MiServer.logv(context, "Error.updateAppWidget: cek theme dark error: " + ex);
        }

        try {
            // A new RemoteViews is made on every update because RemoteViews records each setter as
            // an action, so reusing one would pile up actions from earlier updates.
            views = new RemoteViews(context.getPackageName(), R.layout.bc_widget);

            // Fixed Indonesian locale and Jakarta zone, so day and month names are Indonesian
            // whatever the device language. The comparisons with "Minggu" and "Sabtu" further down
            // depend on this.
            Locale currentLocale = new Locale("in", "ID");
            TimeZone currentTimeZone = TimeZone.getTimeZone("Asia/Jakarta");

            MiServer.getAppDataDir(context);
            SimpleDateFormat sdfyyyyMMdd     = new SimpleDateFormat("yyyyMMdd", currentLocale);
            SimpleDateFormat sdfd            = new SimpleDateFormat("d", currentLocale);
            SimpleDateFormat sdfFullDate     = new SimpleDateFormat("EEEE, d MMMM yyyy", currentLocale);
            SimpleDateFormat sdfEEEE         = new SimpleDateFormat("EEEE", currentLocale);
            SimpleDateFormat sdfyyyy         = new SimpleDateFormat("yyyy", currentLocale);
            SimpleDateFormat sdfDayMonth     = new SimpleDateFormat("d MMMM", currentLocale);
            // Produces month and day with a trailing comma, so the third of March gives "3,3,".
            // The trailing comma stops "3,1," from prefix-matching an events line that starts
            // "3,15,".
            SimpleDateFormat sdfDateLunar    = new SimpleDateFormat("M,d,", currentLocale);
            SimpleDateFormat sdfTime         = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", currentLocale);

            sdfyyyyMMdd.setTimeZone(currentTimeZone);
            sdfd.setTimeZone(currentTimeZone);
            sdfFullDate.setTimeZone(currentTimeZone);
            sdfEEEE.setTimeZone(currentTimeZone);
            sdfyyyy.setTimeZone(currentTimeZone);
            sdfDayMonth.setTimeZone(currentTimeZone);
            sdfDateLunar.setTimeZone(currentTimeZone);
            sdfTime.setTimeZone(currentTimeZone);

            Calendar currentDate = Calendar.getInstance();

            // The automatic dark window runs from 18:30 today to 06:30 tomorrow, plus the early
            // morning up to 06:30 today. At 19:00 the first test holds, at 05:00 the second holds,
            // and at 12:00 neither holds, so the theme is light.
            Calendar defaultStartDark = Calendar.getInstance();
            defaultStartDark.set(Calendar.HOUR_OF_DAY, 18); //default dark = 18.30
            defaultStartDark.set(Calendar.MINUTE, 30);
            Calendar defaultEndDark = Calendar.getInstance();
            defaultEndDark.add(Calendar.DATE, 1);
            defaultEndDark.set(Calendar.HOUR_OF_DAY, 6); //default butuh lebih terang = 6.30
            defaultEndDark.set(Calendar.MINUTE, 30);
            Calendar defaultEndDarkToday = Calendar.getInstance();
            defaultEndDarkToday.set(Calendar.HOUR_OF_DAY, 6);
            defaultEndDarkToday.set(Calendar.MINUTE, 30);

            List<String> currentRerainan = new ArrayList<>();
            List<String> currentLibur = new ArrayList<>();
            List<String> currentEvents = new ArrayList<>();

            // Rows for the list view: one array of every row, one for the big layout and one for
            // the small layout. Each is saved to its own file near the end of the update.
            JSONArray todayWidgetListAll = new JSONArray();
            JSONArray todayWidgetListBesar = new JSONArray();
            JSONArray todayWidgetListKecil = new JSONArray();

            //libur id Indonesia
            String strYearDate = sdfyyyy.format(currentDate.getTime()); //"2019";
            // Gives a day and Indonesian month name such as "17 Agustus". A holiday line matches
            // only when it begins with exactly this text.
            String strDayMonth = sdfDayMonth.format(currentDate.getTime()); //"d MMMM";
            // The general holiday file is read first but is consulted only when the year file
            // below yields nothing for today.
            String strDataLibur = MiServer.fileReadAllText(MiServer.getAppDataDir(context) + "/files/libur.csv");
            String[] liburLines = strDataLibur.split("\n");

            // Year-specific holiday file named after the four-digit year followed by "-id.csv".
            String strDataLiburNew = MiServer.fileReadAllText(MiServer.getAppDataDir(context)+"/files/"+strYearDate+"-id.csv");
            String[] strLines = strDataLiburNew.split("\n");
            for(String line:strLines) {
                String strCurrentLine = line.trim();
                if(strCurrentLine.indexOf(strDayMonth) == 0) {
                    // The second comma-separated field is the holiday name. A matching line
                    // without a comma throws ArrayIndexOutOfBoundsException and ends the update.
                    currentLibur.add(strCurrentLine.split(",")[1]);
                }
            }

            //jika tidak ada di file tahunan, pakai libur.csv
            if(currentLibur.size() <= 0) {
                // Fallback to libur.csv, used only when the year file gave no holiday for today,
                // so a date is never taken from both files.
                for (String line : liburLines) {
                    String strCurrentLine = line.trim();
                    if (strCurrentLine.indexOf(strDayMonth) == 0) {
                        currentLibur.add(strCurrentLine.split(",")[1]);
                    }
                }
            }

            // Labels chosen by the customDateCard settings, indexed from 0 to 26.
            // updateBlockLeftRight turns each into a JSON key, so the exact spelling matters. A
            // setting outside this range throws at the updateBlockLeftRight calls and ends the
            // update.
            String[] caturwara = {
                "<kosong>", "Eka wara", "Dwi wara",  "Tri wara", "Catur wara",
                "Panca wara", "Sad wara", "Sapta wara",  "Asta wara", "Sanga wara",
                "Dasa wara",  "Sasih", "Penanggal/Pangelong",  "Urip Panca+Sapta",
                "Wuku", "Bethara", "Watek Alit", "Watek Madya", "Watek Madya-Alit",
                "Rakam", "Ingkel",  "Jejepan", "Lintang", "Pararasan",
                "Panca sudha", "Eka Jala Rsi", "Pratiti Samutpada"
            };

            //kegiatan organizer
            String strDateEvent = sdfDateLunar.format(currentDate.getTime());    //bulan,tanggal,
            // Events lines are expected as month, day, flag, text. Lines whose flag field is "1"
            // are skipped, and a matching line with fewer than four fields throws and ends the
            // update.
            String strDataEvents = MiServer.fileReadAllText(MiServer.getAppDataDir(context)+"/files/events-id.csv");
            if(!strDataEvents.isEmpty()) {
                // Windows line endings are normalised before splitting into lines.
                String[] evLines = strDataEvents.replace("\r\n", "\n").split("\n");
                for(String line:evLines) {
                    String strCurrentLine = line.trim();
                    if(strCurrentLine.indexOf(strDateEvent) == 0) {
                        String[] item = strCurrentLine.split(",");
                        if(!item[2].equals("1")) {
                            currentEvents.add(item[3]);
                        }
                    }
                }
            }

            //###################################################################################

            String strValue = "";
            // Settings are read as key=value lines. Each line is matched by substring and the
            // first matching branch wins, so a later line with the same key overrides an earlier
            // one. The value is everything after the first "=".
            String strData = MiServer.fileReadAllText(MiServer.getAppDataDir(context)+"/files/balicandra.ini");
            String[] lines = strData.split("\n");

            // Defaults used when balicandra.ini lacks a key. The left cells start at labels 1 to 5
            // and the right cells at 6 to 10.
            String strConfig_widgetInfoType = "0"; //0: auto, 1: besar, 2: kecil, 3: list
            String strConfig_currentTheme = "default";
            int config_currentFontSize = 16;

            int customDateCardLeft1 = 1;
            int customDateCardLeft2 = 2;
            int customDateCardLeft3 = 3;
            int customDateCardLeft4 = 4;
            int customDateCardLeft5 = 5;

            int customDateCardRight1 = 6;
            int customDateCardRight2 = 7;
            int customDateCardRight3 = 8;
            int customDateCardRight4 = 9;
            int customDateCardRight5 = 10;
            boolean customDateCardEnable = false;

            for(String line: lines) {
                if(line.contains("widgetInfoType")) {
                    strValue = line.substring(line.indexOf("=") + 1).trim();
                    strConfig_widgetInfoType = strValue;

                } else if(line.contains("currentTheme")) {
                    strValue = line.substring(line.indexOf("=") + 1).trim();
                    strConfig_currentTheme = strValue;

                } else if(line.contains("currentFontSize=")) {
                    strValue = line.substring(line.indexOf("=") + 1).trim();
                    // A non-numeric value throws NumberFormatException, which aborts the whole
                    // update. The same holds for every card index below.
                    config_currentFontSize = Integer.parseInt(strValue);

                } else if(line.contains("customDateCardEnable=")) { //kartu kiri kanan wariga
                    strValue = line.substring(line.indexOf("=") + 1).trim();
                    customDateCardEnable = Boolean.parseBoolean(strValue);

                } else if(line.contains("customDateCardLeft1=")) {
                    strValue = line.substring(line.indexOf("=") + 1).trim();
                    customDateCardLeft1 = Integer.parseInt(strValue);

                } else if(line.contains("customDateCardLeft2=")) {
                    strValue = line.substring(line.indexOf("=") + 1).trim();
                    customDateCardLeft2 = Integer.parseInt(strValue);

                } else if(line.contains("customDateCardLeft3=")) {
                    strValue = line.substring(line.indexOf("=") + 1).trim();
                    customDateCardLeft3 = Integer.parseInt(strValue);

                } else if(line.contains("customDateCardLeft4=")) {
                    strValue = line.substring(line.indexOf("=") + 1).trim();
                    customDateCardLeft4 = Integer.parseInt(strValue);

                } else if(line.contains("customDateCardLeft5=")) {
                    strValue = line.substring(line.indexOf("=") + 1).trim();
                    customDateCardLeft5 = Integer.parseInt(strValue);

                } else if(line.contains("customDateCardRight1=")) {
                    strValue = line.substring(line.indexOf("=") + 1).trim();
                    customDateCardRight1 = Integer.parseInt(strValue);

                } else if(line.contains("customDateCardRight2=")) {
                    strValue = line.substring(line.indexOf("=") + 1).trim();
                    customDateCardRight2 = Integer.parseInt(strValue);

                } else if(line.contains("customDateCardRight3=")) {
                    strValue = line.substring(line.indexOf("=") + 1).trim();
                    customDateCardRight3 = Integer.parseInt(strValue);

                } else if(line.contains("customDateCardRight4=")) {
                    strValue = line.substring(line.indexOf("=") + 1).trim();
                    customDateCardRight4 = Integer.parseInt(strValue);

                } else if(line.contains("customDateCardRight5=")) {
                    strValue = line.substring(line.indexOf("=") + 1).trim();
                    customDateCardRight5 = Integer.parseInt(strValue);
                }
            }


            //####################################################################

            reader = new JSONObject(MiServer.loadSakaMillis(currentDate.getTimeInMillis()));


            // reader now holds today's data for the current instant. The flags are stored as 0 or
            // 1 integers.
            boolean isPangelong = reader.getInt("isPangelong") == 1;
            boolean isNgunaratri = reader.getInt("isNgunaratri") == 1;
            boolean isKajengKliwon = reader.getInt("isKajengKliwon") == 1;
            boolean isRerainan = reader.getInt("isRerainan") == 1;

            // Each lookup throws JSONException when its key is absent, which ends the update in
            // the final catch.
            reader.getString("noSaptawara");
            reader.getString("noPancawara");
            reader.getString("noWuku");
            (reader.getString("namaSaptawara") + "," + reader.getString("namaPancawara") + ","
                    + reader.getString("namaWuku")).toLowerCase();


            // Names of today's Balinese holidays; they feed the red list rows and the Tilem and
            // Purnama flags below.
            JSONArray arrayRerainan = reader.getJSONArray("namaBaliHolidays");  //piodalan atau hari-hari Bali menurut lontar
            if(arrayRerainan.length() > 0) {
                for (int ii = 0; ii < arrayRerainan.length(); ii++) {
                    currentRerainan.add(arrayRerainan.getString(ii));
                }
            }


            // The long label is used in the urip line and the short form in the small layout's
            // penanggal cell.
            String strPenanggalPangelong= "Penanggal";
            String strPP = "Peng.";
            if(isPangelong) {
                strPenanggalPangelong = "Pangelong";
                strPP = "Pang.";
            }
            // Same two-day rule as in updateBlockLeftRight: on ngunaratri days with penanggal 9,
            // the text becomes "9/10".
            String strPenampakan = reader.getString("penanggal");
            if(isNgunaratri) {
                int intPenampakan = reader.getInt("penanggal");
                if(intPenampakan < 15) {
                    strPenampakan = strPenampakan + "/" + (intPenampakan + 1);
                }
            }


            //auto detect widget size/layanan widgetInfo
            int newWidgetInfoType = WIDGET_KECIL;   //1: besar, 2: kecil, 3: list
            // Setting 0 picks the layout from screen.info, stored as width x height. "1080x2400"
            // has height 2400, which is above 1920, so the big layout is used, while "720x1280"
            // keeps the small one. An empty file also keeps the small layout. Any other setting is
            // parsed as the layout code directly.
            if(strConfig_widgetInfoType.equals("0")) {
                //deteksi ukuran layar
                String strScreenInfo = MiServer.fileReadAllText(MiServer.getAppDataDir(context)+"/files/screen.info").trim();
                if(strScreenInfo.length() > 0) {
                    String[] screenSpec = strScreenInfo.split("x");
                    int intScreenHeight = Integer.parseInt(screenSpec[1]);
                    if (intScreenHeight > 1920) {
                        newWidgetInfoType = WIDGET_BESAR;
                    }
                }

            } else {
                newWidgetInfoType = Integer.parseInt(strConfig_widgetInfoType);
            }

            // The big layout shows all ten side cells and the full caka line, and hides the cells
            // used only by the small layout.
            if(newWidgetInfoType == WIDGET_BESAR) {
                views.setViewVisibility(R.id.tv_caka_all, VISIBLE);
                views.setViewVisibility(R.id.tv_urip_penanggal, VISIBLE);

                views.setViewVisibility(R.id.tv_eka, VISIBLE);
                views.setViewVisibility(R.id.tv_dwi, VISIBLE);
                views.setViewVisibility(R.id.tv_catur, VISIBLE);
                views.setViewVisibility(R.id.tv_sad, VISIBLE);
                views.setViewVisibility(R.id.tv_sapta, VISIBLE);
                views.setViewVisibility(R.id.tv_asta, VISIBLE);
                views.setViewVisibility(R.id.tv_sanga, VISIBLE);
                views.setViewVisibility(R.id.tv_dasa, VISIBLE);

                views.setViewVisibility(R.id.tv_caka, GONE);
                views.setViewVisibility(R.id.tv_caka_wrapper, GONE);
                views.setViewVisibility(R.id.tv_wuku, GONE);
                views.setViewVisibility(R.id.tv_urip, GONE);
                views.setViewVisibility(R.id.tv_penanggal, GONE);
                views.setViewVisibility(R.id.tv_sapta_left, GONE);
                views.setViewVisibility(R.id.tv_tri, VISIBLE);
                views.setViewVisibility(R.id.tv_panca, VISIBLE);
                views.setViewVisibility(R.id.tv_dd, VISIBLE);
                views.setViewVisibility(R.id.list_view_event, VISIBLE);

                views.setInt(R.id.appwidget_title_wrapper, "setGravity", Gravity.CENTER_HORIZONTAL);
                views.setInt(R.id.tv_caka_wrapper, "setGravity", Gravity.CENTER_HORIZONTAL);

            } else if(newWidgetInfoType == WIDGET_KECIL) {
                // The small layout hides the ten-cell grid and instead shows the caka line, wuku,
                // urip, penanggal and left sapta cells.
                views.setViewVisibility(R.id.tv_caka_all, GONE);
                views.setViewVisibility(R.id.tv_urip_penanggal, GONE);

                views.setViewVisibility(R.id.tv_eka, GONE);
                views.setViewVisibility(R.id.tv_dwi, GONE);
                views.setViewVisibility(R.id.tv_catur, GONE);
                views.setViewVisibility(R.id.tv_sad, GONE);
                views.setViewVisibility(R.id.tv_sapta, GONE);
                views.setViewVisibility(R.id.tv_asta, GONE);
                views.setViewVisibility(R.id.tv_sanga, GONE);
                views.setViewVisibility(R.id.tv_dasa, GONE);

                views.setViewVisibility(R.id.tv_caka, VISIBLE);
                views.setViewVisibility(R.id.tv_caka_wrapper, VISIBLE);
                views.setViewVisibility(R.id.tv_wuku, VISIBLE);
                views.setViewVisibility(R.id.tv_urip, VISIBLE);
                views.setViewVisibility(R.id.tv_penanggal, VISIBLE);
                views.setViewVisibility(R.id.tv_sapta_left, VISIBLE);
                views.setViewVisibility(R.id.tv_tri, VISIBLE);
                views.setViewVisibility(R.id.tv_panca, VISIBLE);
                views.setViewVisibility(R.id.tv_dd, VISIBLE);
                views.setViewVisibility(R.id.list_view_event, VISIBLE);

                views.setInt(R.id.appwidget_title_wrapper, "setGravity", Gravity.CENTER_HORIZONTAL);
                views.setInt(R.id.tv_caka_wrapper, "setGravity", Gravity.CENTER_HORIZONTAL);

            } else if(newWidgetInfoType == WIDGET_LIST) {
                // The list-only layout hides every calendar cell except the list itself, and
                // left-aligns the title.
                views.setViewVisibility(R.id.tv_caka_all, GONE);
                views.setViewVisibility(R.id.tv_urip_penanggal, GONE);

                views.setViewVisibility(R.id.tv_eka, GONE);
                views.setViewVisibility(R.id.tv_dwi, GONE);
                views.setViewVisibility(R.id.tv_catur, GONE);
                views.setViewVisibility(R.id.tv_sad, GONE);
                views.setViewVisibility(R.id.tv_sapta, GONE);
                views.setViewVisibility(R.id.tv_asta, GONE);
                views.setViewVisibility(R.id.tv_sanga, GONE);
                views.setViewVisibility(R.id.tv_dasa, GONE);

                views.setViewVisibility(R.id.tv_caka, GONE);
                views.setViewVisibility(R.id.tv_caka_wrapper, GONE);
                views.setViewVisibility(R.id.tv_wuku, GONE);
                views.setViewVisibility(R.id.tv_urip, GONE);
                views.setViewVisibility(R.id.tv_penanggal, GONE);
                views.setViewVisibility(R.id.tv_sapta_left, GONE);
                views.setViewVisibility(R.id.tv_tri, GONE);
                views.setViewVisibility(R.id.tv_panca, GONE);
                views.setViewVisibility(R.id.tv_dd, GONE);
                views.setViewVisibility(R.id.list_view_event, VISIBLE);

                views.setInt(R.id.appwidget_title_wrapper, "setGravity", Gravity.LEFT);
                views.setInt(R.id.tv_caka_wrapper, "setGravity", Gravity.LEFT);
            }

            ////////////////////////////////////  UI Tema //////////////////////////////////
            boolean isDarkMode = false;

            //modeDark jam 18.30 - 06.30 jika theme default
            if (strConfig_currentTheme.contains("default")) { //default
                // The default theme follows the system dark mode first, and only otherwise uses
                // the 18:30 to 06:30 window.
                if(isSystemDarkTheme) { //mengikuti dark theme android
                    isDarkMode = true;

                } else {
                    if((currentDate.compareTo(defaultStartDark) >= 0 && currentDate.compareTo(defaultEndDark) <= 0)
                            || currentDate.compareTo(defaultEndDarkToday) <= 0) {
                        isDarkMode = true;
                    }
                }

            } else if (strConfig_currentTheme.contains("dark")) {
                // Any other theme name containing "dark" forces dark. Every remaining theme is
                // light.
                isDarkMode = true;
            }

            // Base text colour for the theme. List rows also carry it as their textColor value.
            final int bcTextColor = isDarkMode?bcColorWhite:bcColorBlack;
            // The light background is set first and replaced when dark. Later setters on the same
            // view win because RemoteViews applies its actions in order.
            views.setInt(R.id.mainwidgetlayout, "setBackgroundResource", R.drawable.widgetshape);
            if(isDarkMode) {
                views.setInt(R.id.mainwidgetlayout, "setBackgroundResource", R.drawable.widgetshape_dark);
                // Reassigns the shared red and green before updateBlockLeftRight and the holiday
                // colouring below read them, so the theme change reaches every red or green text
                // in this update.
                bcColorRed = Color.parseColor("#EF9A9A");
                bcColorGreen = Color.parseColor("#A5D6A7");
            } else {
                bcColorRed = Color.parseColor("#C3362B");
                bcColorGreen = Color.parseColor("#317033");
            }


            //ukuran font (sp)
            int defaultTitleFontSize = 16;
            int defaultDDFontSize = 32;
            int defaultMediumFontSize = 14;
            int defaultSmallFontSize = 12;
            // Font presets for a base size of 20, 24 or 14. Any other value, including the default
            // 16, keeps the sizes set above. With 14, the title becomes 12sp and the big date
            // 28sp.
            if(config_currentFontSize == 20) {
                defaultDDFontSize = 36;
                defaultTitleFontSize = 20;
                defaultMediumFontSize = 18;
                defaultSmallFontSize = 16;

            } else if(config_currentFontSize == 24) {
                defaultDDFontSize = 40;
                defaultTitleFontSize = 24;
                defaultMediumFontSize = 22;
                defaultSmallFontSize = 20;

            } else if(config_currentFontSize == 14) {
                defaultDDFontSize = 28;
                defaultTitleFontSize = 12;
                defaultMediumFontSize = 10;
                defaultSmallFontSize = 8;
            }
            // Sizes are applied in sp, so they scale with the user's font setting.
            views.setTextViewTextSize(R.id.appwidget_title, TypedValue.COMPLEX_UNIT_SP, defaultTitleFontSize);
            views.setTextViewTextSize(R.id.tv_dd, TypedValue.COMPLEX_UNIT_SP, defaultDDFontSize);
            views.setTextViewTextSize(R.id.tv_urip_penanggal, TypedValue.COMPLEX_UNIT_SP, defaultMediumFontSize);
            views.setTextViewTextSize(R.id.tv_caka, TypedValue.COMPLEX_UNIT_SP, defaultMediumFontSize);
            views.setTextViewTextSize(R.id.tv_caka_all, TypedValue.COMPLEX_UNIT_SP, defaultMediumFontSize);

            views.setTextViewTextSize(R.id.tv_eka, TypedValue.COMPLEX_UNIT_SP, defaultSmallFontSize);
            views.setTextViewTextSize(R.id.tv_dwi, TypedValue.COMPLEX_UNIT_SP, defaultSmallFontSize);
            views.setTextViewTextSize(R.id.tv_tri, TypedValue.COMPLEX_UNIT_SP, defaultSmallFontSize);
            views.setTextViewTextSize(R.id.tv_catur, TypedValue.COMPLEX_UNIT_SP, defaultSmallFontSize);
            views.setTextViewTextSize(R.id.tv_panca, TypedValue.COMPLEX_UNIT_SP, defaultSmallFontSize);
            views.setTextViewTextSize(R.id.tv_sapta_left, TypedValue.COMPLEX_UNIT_SP, defaultSmallFontSize);

            views.setTextViewTextSize(R.id.tv_sapta, TypedValue.COMPLEX_UNIT_SP, defaultSmallFontSize);
            views.setTextViewTextSize(R.id.tv_sad, TypedValue.COMPLEX_UNIT_SP, defaultSmallFontSize);
            views.setTextViewTextSize(R.id.tv_asta, TypedValue.COMPLEX_UNIT_SP, defaultSmallFontSize);
            views.setTextViewTextSize(R.id.tv_sanga, TypedValue.COMPLEX_UNIT_SP, defaultSmallFontSize);
            views.setTextViewTextSize(R.id.tv_dasa, TypedValue.COMPLEX_UNIT_SP, defaultSmallFontSize);
            views.setTextViewTextSize(R.id.tv_wuku, TypedValue.COMPLEX_UNIT_SP, defaultSmallFontSize);
            views.setTextViewTextSize(R.id.tv_urip, TypedValue.COMPLEX_UNIT_SP, defaultSmallFontSize);
            views.setTextViewTextSize(R.id.tv_penanggal, TypedValue.COMPLEX_UNIT_SP, defaultSmallFontSize);

            // Every text view gets the theme colour first; the side-cell, holiday and weekend
            // logic below then overrides selected views with red or green.
            views.setInt(R.id.appwidget_title, "setTextColor", bcTextColor);

            views.setInt(R.id.tv_eka, "setTextColor", bcTextColor);
            views.setInt(R.id.tv_dwi, "setTextColor", bcTextColor);
            views.setInt(R.id.tv_tri, "setTextColor", bcTextColor);
            views.setInt(R.id.tv_catur, "setTextColor", bcTextColor);
            views.setInt(R.id.tv_panca, "setTextColor", bcTextColor);
            views.setInt(R.id.tv_sapta_left, "setTextColor", bcTextColor);
            views.setInt(R.id.tv_sapta, "setTextColor", bcTextColor);
            views.setInt(R.id.tv_sad, "setTextColor", bcTextColor);
            views.setInt(R.id.tv_asta, "setTextColor", bcTextColor);
            views.setInt(R.id.tv_sanga, "setTextColor", bcTextColor);
            views.setInt(R.id.tv_dasa, "setTextColor", bcTextColor);
            views.setInt(R.id.tv_wuku, "setTextColor", bcTextColor);

            views.setInt(R.id.tv_urip, "setTextColor", bcTextColor);
            views.setInt(R.id.tv_penanggal, "setTextColor", bcTextColor);
            views.setInt(R.id.tv_urip_penanggal, "setTextColor", bcTextColor);
            views.setInt(R.id.tv_dd, "setTextColor", bcTextColor);
            views.setInt(R.id.tv_caka, "setTextColor", bcTextColor);

            views.setInt(R.id.tv_caka_all, "setTextColor", bcTextColor);

            //########################################

            reader.getString("namaWuku").replace("Medangkungan", "Medangk.").replace("medangkungan", "medangk.");

            // Title is the full Indonesian date: day name, day, month name and year.
            views.setTextViewText(R.id.appwidget_title, sdfFullDate.format(currentDate.getTime()));

            //###################################################
            updateBlockLeftRight(R.id.tv_eka, caturwara[customDateCardLeft1], false);   //eka
            updateBlockLeftRight(R.id.tv_dwi, caturwara[customDateCardLeft2], false);   //dwi
            updateBlockLeftRight(R.id.tv_tri, caturwara[customDateCardLeft3], false);   //tri
            updateBlockLeftRight(R.id.tv_catur, caturwara[customDateCardLeft4], false); //catur
            updateBlockLeftRight(R.id.tv_panca, caturwara[customDateCardLeft5], false); //panca
            updateBlockLeftRight(R.id.tv_sad, caturwara[customDateCardRight1], true); //sad
            updateBlockLeftRight(R.id.tv_sapta, caturwara[customDateCardRight2], true);    //sap
            updateBlockLeftRight(R.id.tv_asta, caturwara[customDateCardRight3], true); //asta
            updateBlockLeftRight(R.id.tv_sanga, caturwara[customDateCardRight4], true);   //sang
            updateBlockLeftRight(R.id.tv_dasa, caturwara[customDateCardRight5], true); //das

            //sapta kiri
            updateBlockLeftRight(R.id.tv_sapta_left, caturwara[customDateCardRight2], false);

            // When isNampih is 1, the sasih name gets the "Mala " prefix.
            int nIsNampih = reader.getInt("isNampih");

            String strNamaSasih = reader.getString("namaSasih");
            if(nIsNampih == 1) {
                strNamaSasih = "Mala " + strNamaSasih;
            }

            // In the small layout the tv_wuku cell shows the ingkel name and tv_urip shows the
            // sasih.
            views.setTextViewText(R.id.tv_wuku, reader.getString("namaIngkel"));
            views.setTextViewText(R.id.tv_urip, strNamaSasih);
            views.setTextViewText(R.id.tv_penanggal, strPP + " " + strPenampakan);

            // Built as "Urip", pancawara urip "+" saptawara urip, two spaces, then the penanggal
            // or pangelong label and number. The big layout shows it as a text view; the small
            // layout shows it as a list row.
            String info_uripPenanggal = "Urip " + reader.getString("uripPancawara")+"+"+reader.getString("uripSaptawara") + "  " + strPenanggalPangelong + " " + strPenampakan;
            // Ingkel, sasih and bethara joined by " - ", used as a list row.
            String info_ingkelSasihBethara = reader.getString("namaIngkel") + " - " + strNamaSasih + " - " + reader.getString("namaBethara");
            views.setTextViewText(R.id.tv_urip_penanggal, info_uripPenanggal);

            views.setTextViewText(R.id.tv_dd, sdfd.format(currentDate.getTime()));

            // Saptawara, pancawara, wuku and Saka year separated by spaces, shown in both the
            // small and big caka views.
            String strCaka = reader.getString("namaSaptawara") + " " + reader.getString("namaPancawara") + " " + reader.getString("namaWuku") + " " + reader.getString("tahunSaka");
            views.setTextViewText(R.id.tv_caka, strCaka);
            views.setTextViewText(R.id.tv_caka_all, strCaka);

            // List rows are JSON objects with header text, contentType, textColor as an ARGB int
            // and fontSize in sp. This first row goes only into the all-rows array.
            JSONObject todayInfoObj = new JSONObject();
            todayInfoObj.put("header", strCaka.trim());
            todayInfoObj.put("contentType", "pancasaptawuku");
            todayInfoObj.put("textColor", bcTextColor);
            todayInfoObj.put("fontSize", defaultMediumFontSize);
            todayWidgetListAll.put(todayInfoObj); //saka saptawara pancawara wuku xxx

            // A holiday makes the date and title red; failing that, Sunday is red and Saturday
            // green. The names are Indonesian because of the fixed locale.
            String strCurrentDay = sdfEEEE.format(currentDate.getTime());
            if(currentLibur.size() > 0) {
                views.setInt(R.id.tv_dd, "setTextColor", bcColorRed);
                views.setInt(R.id.appwidget_title, "setTextColor", bcColorRed);

            } else if(strCurrentDay.equals("Minggu")) {
                views.setInt(R.id.tv_dd, "setTextColor", bcColorRed);
                views.setInt(R.id.appwidget_title, "setTextColor", bcColorRed);

            } else if(strCurrentDay.equals("Sabtu")) {
                views.setInt(R.id.tv_dd, "setTextColor", bcColorGreen);
                views.setInt(R.id.appwidget_title, "setTextColor", bcColorGreen);

            } else {
                views.setInt(R.id.tv_dd, "setTextColor", bcTextColor);
                views.setInt(R.id.appwidget_title, "setTextColor", bcTextColor);
            }

            //###################################################################

            //info otonan
            List<String> arrayOtonan = MiServer.findOtonanToday(context);
            // Each otonan name found for today becomes a blue row in all three arrays.
            if(arrayOtonan.size() > 0) {
                for(int i = 0; i < arrayOtonan.size(); i++) {
                    JSONObject infoObj = new JSONObject();
                    infoObj.put("header", arrayOtonan.get(i));
                    infoObj.put("contentType", "otonanodalan");
                    infoObj.put("textColor", bcColorBlue);
                    infoObj.put("fontSize", defaultMediumFontSize);
                    todayWidgetListAll.put(infoObj);
                    todayWidgetListBesar.put(infoObj);
                    todayWidgetListKecil.put(infoObj);
                }
            }

            //////////////////////////////////////////////////////////////////////////////////

            //list View rerainan/piodalan
            boolean isRerainanTilem = false;
            boolean isRerainanPurnama = false;
            boolean isRerainanBudaCemeng = false;

            // While copying holidays into rows, the flags record whether any name contains "Tilem"
            // or "Purnama"; they choose the date background below.
            StringBuilder textViewRerainan = new StringBuilder();
            //namaBaliHolidays
            if(currentRerainan.size() > 0) {
                textViewRerainan        = new StringBuilder();
                isRerainanTilem         = false;
                isRerainanPurnama       = false;

                for(int i = 0; i < currentRerainan.size(); i++) {
                    textViewRerainan.append(currentRerainan.get(i)).append("\n");
                    if(currentRerainan.get(i).contains("Tilem")) {
                        isRerainanTilem = true;
                    }
                    if(currentRerainan.get(i).contains("Purnama")) {
                        isRerainanPurnama = true;
                    }

                    JSONObject infoObj = new JSONObject();
                    infoObj.put("header", currentRerainan.get(i));
                    infoObj.put("contentType", "rerainan");
                    infoObj.put("textColor", bcColorRed);
                    infoObj.put("fontSize", defaultMediumFontSize);
                    todayWidgetListAll.put(infoObj);
                    todayWidgetListBesar.put(infoObj);
                    todayWidgetListKecil.put(infoObj);

                }
            }

            //Buda Wage / Buda Kliwon
            String namaPancawara = reader.getString("namaPancawara");
            String namaSaptawara = reader.getString("namaSaptawara");
            // Buda with Wage or Buda with Kliwon sets the Buda Cemeng flag and turns the left
            // sapta cell red, overriding any colour set by updateBlockLeftRight.
            if(namaPancawara.equalsIgnoreCase("Wage") && namaSaptawara.equalsIgnoreCase("Buda")) {
                isRerainanBudaCemeng = true;
                views.setInt(R.id.tv_sapta_left, "setTextColor", bcColorRed);

            } else if(namaPancawara.equalsIgnoreCase("Kliwon") && namaSaptawara.equalsIgnoreCase("Buda")) {
                isRerainanBudaCemeng = true;
                views.setInt(R.id.tv_sapta_left, "setTextColor", bcColorRed);
            }

            // The date background follows a priority order: Purnama, then Tilem, then Buda Cemeng,
            // then Kajeng Kliwon, then plain. A rerainan day uses the "2" drawables; other days
            // use the base ones.
            if(isRerainan) {    //hari raya rerainan
                if(isRerainanPurnama) {
                    views.setInt(R.id.tv_dd, "setBackgroundResource", R.drawable.bigddshape_purnama2);

                } else if(isRerainanTilem) {
                    if(isDarkMode) {
                        views.setInt(R.id.tv_dd, "setBackgroundResource", R.drawable.bigddshape_tilem2_dark);
                    } else {
                        views.setInt(R.id.tv_dd, "setBackgroundResource", R.drawable.bigddshape_tilem2);
                    }

                } else if(isRerainanBudaCemeng) {
                    views.setInt(R.id.tv_dd, "setBackgroundResource", R.drawable.bigddshape_budacemeng2);

                } else if(isKajengKliwon) {
                    if(isDarkMode) {
                        views.setInt(R.id.tv_dd, "setBackgroundResource", R.drawable.bigddshape_kajengkliwon2_dark);
                    } else {
                        views.setInt(R.id.tv_dd, "setBackgroundResource", R.drawable.bigddshape_kajengkliwon2);
                    }

                } else {
                    views.setInt(R.id.tv_dd, "setBackgroundResource", R.drawable.bigddshape);
                }

            } else {
                if(isRerainanPurnama) {
                    views.setInt(R.id.tv_dd, "setBackgroundResource", R.drawable.bigddshape_purnama);

                } else if(isRerainanTilem) {
                    if(isDarkMode) {
                        views.setInt(R.id.tv_dd, "setBackgroundResource", R.drawable.bigddshape_tilem_dark);
                    } else {
                        views.setInt(R.id.tv_dd, "setBackgroundResource", R.drawable.bigddshape_tilem);
                    }

                } else if(isRerainanBudaCemeng) {
                    views.setInt(R.id.tv_dd, "setBackgroundResource", R.drawable.bigddshape_budacemeng);

                } else if(isKajengKliwon) {
                    if(isDarkMode) {
                        views.setInt(R.id.tv_dd, "setBackgroundResource", R.drawable.bigddshape_kajengkliwon_dark);
                    } else {
                        views.setInt(R.id.tv_dd, "setBackgroundResource", R.drawable.bigddshape_kajengkliwon);
                    }

                } else {
                    // Resource id 0 removes any background from the big date.
                    views.setInt(R.id.tv_dd, "setBackgroundResource", 0);
                }
            }

            //Android 28+
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // On API 28 and above, Purnama and Tilem days switch to the _alt drawables.
                // Because the later action wins, these replace the choice above, while the other
                // cases keep it.
                if(isRerainan) {
                    if(isRerainanPurnama) {
                        views.setInt(R.id.tv_dd, "setBackgroundResource", R.drawable.bigddshape_purnama2_alt);

                    } else if(isRerainanTilem) {
                        if(isDarkMode) {
                            views.setInt(R.id.tv_dd, "setBackgroundResource", R.drawable.bigddshape_tilem2_dark_alt);
                        } else {
                            views.setInt(R.id.tv_dd, "setBackgroundResource", R.drawable.bigddshape_tilem2_alt);
                        }
                    }
                } else {
                    if(isRerainanPurnama) {
                        views.setInt(R.id.tv_dd, "setBackgroundResource", R.drawable.bigddshape_purnama_alt);

                    } else if(isRerainanTilem) {
                        if(isDarkMode) {
                            views.setInt(R.id.tv_dd, "setBackgroundResource", R.drawable.bigddshape_tilem_dark_alt);
                        } else {
                            views.setInt(R.id.tv_dd, "setBackgroundResource", R.drawable.bigddshape_tilem_alt);
                        }
                    }
                }
            }


            //hari libur id
            StringBuilder textViewLibur = new StringBuilder();
            // Each holiday becomes a red row in all three arrays and again forces the date and
            // title red, after the weekend colouring.
            if(currentLibur.size() > 0) {
                for(int i = 0; i < currentLibur.size(); i++) {
                    textViewLibur.append(currentLibur.get(i)).append("\n");
                    JSONObject infoObj = new JSONObject();
                    infoObj.put("header", currentLibur.get(i));
                    infoObj.put("contentType", "holiday");
                    infoObj.put("textColor", bcColorRed);
                    infoObj.put("fontSize", defaultMediumFontSize);
                    todayWidgetListAll.put(infoObj);
                    todayWidgetListBesar.put(infoObj);
                    todayWidgetListKecil.put(infoObj);
                }
                // Trailing newline removed from the joined holiday text.
                textViewLibur = new StringBuilder(textViewLibur.toString().trim());

                views.setInt(R.id.tv_dd, "setTextColor", bcColorRed);
                views.setInt(R.id.appwidget_title, "setTextColor", bcColorRed);
            }

            //events: merah jika Rerainan, hijau untuk lainnya
            StringBuilder textViewEvents = new StringBuilder();
            // Events are tagged with contentType "holiday". They are red when the text contains
            // "Rerainan" and green otherwise.
            if(currentEvents.size() > 0) {
                for(int i = 0; i < currentEvents.size(); i++) {
                    String strCurrentEventText = currentEvents.get(i);
                    textViewEvents.append(strCurrentEventText).append("\n");

                    JSONObject infoObj = new JSONObject();
                    infoObj.put("header", strCurrentEventText);
                    infoObj.put("contentType", "holiday");

                    if(strCurrentEventText.indexOf("Rerainan") >= 0) {
                        infoObj.put("textColor", bcColorRed);
                    } else {
                        infoObj.put("textColor", bcColorGreen);
                    }
                    infoObj.put("fontSize", defaultMediumFontSize);
                    todayWidgetListAll.put(infoObj);
                    todayWidgetListBesar.put(infoObj);
                    todayWidgetListKecil.put(infoObj);
                }

                textViewEvents = new StringBuilder(textViewEvents.toString().trim());
            }

            info_ingkelSasihBethara +=  "\n";

            // This row goes only to the all-rows and small arrays; the big layout already shows
            // the same text in tv_urip_penanggal.
            JSONObject uripInfoObj = new JSONObject();
            uripInfoObj.put("header", info_uripPenanggal.trim());
            uripInfoObj.put("contentType", "urippenanggal");
            uripInfoObj.put("textColor", bcTextColor);
            uripInfoObj.put("fontSize", defaultMediumFontSize);
            todayWidgetListAll.put(uripInfoObj);
            todayWidgetListKecil.put(uripInfoObj);

            // The ingkel, sasih and bethara row goes into all three arrays.
            JSONObject infoObj = new JSONObject();
            infoObj.put("header", info_ingkelSasihBethara.trim());
            infoObj.put("contentType", "ingkelsasihbetara");
            infoObj.put("textColor", bcTextColor);
            infoObj.put("fontSize", defaultMediumFontSize);
            todayWidgetListAll.put(infoObj);
            todayWidgetListBesar.put(infoObj);
            todayWidgetListKecil.put(infoObj);

            // Tapping the date, title or caka line opens MainActivity.
            Intent launchApp = new Intent(context, MainActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, launchApp, MiServer.getPendingIntentFlags());

            //tap judul, tanggal, caka
            views.setOnClickPendingIntent(R.id.tv_dd, pendingIntent);
            views.setOnClickPendingIntent(R.id.appwidget_title, pendingIntent);
            views.setOnClickPendingIntent(R.id.tv_caka, pendingIntent);

            // The row arrays and the chosen layout code are saved as text under files/ in the app
            // data directory; the adapter intent below carries only the widget id.
            String widgetListModeTxt = MiServer.getAppDataDir(context)+"/files/widget_mode.txt";
            String widgetListDataAllTxt = MiServer.getAppDataDir(context)+"/files/today_widget_list.txt";
            String widgetListBesarTxt = MiServer.getAppDataDir(context)+"/files/today_widget_list_besar.txt";
            String widgetListKecilTxt = MiServer.getAppDataDir(context)+"/files/today_widget_list_kecil.txt";

            MiServer.fileWriteAsText(widgetListDataAllTxt, todayWidgetListAll.toString());
            MiServer.fileWriteAsText(widgetListBesarTxt, todayWidgetListBesar.toString());
            MiServer.fileWriteAsText(widgetListKecilTxt, todayWidgetListKecil.toString());
            MiServer.fileWriteAsText(widgetListModeTxt, ""+newWidgetInfoType);

            Intent svcIntent = new Intent(context, WidgetListService.class);
            svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // Setting the intent's own URI as its data makes the intent for each widget id
            // distinct. Intent equality ignores extras, so without this, widgets could share one
            // list adapter.
            svcIntent.setData(Uri.parse(svcIntent.toUri(Intent.URI_INTENT_SCHEME)));

            ///////
            views.setRemoteAdapter(R.id.list_view_event, svcIntent);
            // Template broadcast back to this provider for list-row taps. FLAG_MUTABLE lets each
            // row's fill-in intent add its extras, which onReceive reads.
            Intent intent = new Intent(context, BaliCandraWidget.class);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_PICK);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            launchApp.setData(Uri.parse(launchApp.toUri(Intent.URI_INTENT_SCHEME)));
            PendingIntent pickIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE| PendingIntent.FLAG_UPDATE_CURRENT);
            views.setPendingIntentTemplate(R.id.list_view_event, pickIntent);
            ///////

            appWidgetManager.updateAppWidget(appWidgetId, views);
            //ini penting
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.list_view_event); //list view id

        } catch (Exception ex) {
            // Reached on any failure after the native load check, such as a bad setting, a short
            // CSV line or a missing JSON key; the widget keeps what it last received.
            MiServer.logv(context, "Error.BCWidget.updateAppWidget: " + ex);
        }
	}
	
    /**
     * Widgets are rebuilt one after another. Each call replaces the static views and reader, so
     * the calls must not run in parallel.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }
	
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    /**
     * Called when the first instance is added; periodic refresh is scheduled through
     * MiServer.widgetScheduleUpdate.
     */
    @Override
    public void onEnabled(Context context)  {
        // When the first widget is created
        MiServer.widgetScheduleUpdate(context);
        super.onEnabled(context);
    }

    /**
     * Called when the last instance is removed; the refresh set up in onEnabled is cleared.
     */
    @Override
    public void onDisabled(Context context) {
        // When the last widget instance is removed
        MiServer.widgetClearUpdate(context);
        super.onDisabled(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Handles only the row-tap broadcast from the list template. An intent with no action
            // makes getAction() return null, so equals throws; the exception is caught and logged.
            if (intent!= null && intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_PICK)) {
                Intent intentNew = new Intent(context, MainActivity.class);
                // FLAG_ACTIVITY_NEW_TASK is required because a receiver's context is not an
                // Activity.
                intentNew.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                intent.getIntExtra("customExtras", -1);

                // The tapped row's header is passed to MainActivity as ACTION_SEARCH when present.
                String rowHeader = intent.getStringExtra("customInfo");
                if (rowHeader != null) {
                    intentNew.putExtra("ACTION_SEARCH", rowHeader);
                }

                context.startActivity(intentNew);
            }

        } catch (Exception ex) {
            MiServer.logv(context, "Error.BaliCandraWidget.onReceive: " + ex);
        }

        // Called after the try so the standard widget broadcasts still reach onUpdate, onEnabled,
        // onDisabled and onDeleted even when the handling above fails.
        super.onReceive(context, intent);
    }
}
