/*
 * Robolectric tests of the home-screen widget and its agenda list. The first test prepares
 * settings, holiday, event and otonan files, creates a widget through the shadow AppWidgetManager,
 * and checks the rendered texts, colours, size and backgrounds against MiServer's day JSON for the
 * same instant. It also checks the list files the update leaves behind. The second checks that a
 * refresh alarm exists while a widget is placed, that an update delivered by broadcast rewrites
 * the mode file, and that disabling clears the alarms. The third feeds rows straight to the list
 * service's factory and checks one row view and the search that a tap starts.
 */
package com.evsaza.balicandra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** Jobs 19 and 20: the home-screen widget and its agenda list. */
public class WidgetTest extends AppTestBase {

    /**
     * Casts the found view to TextView, so an id that names another kind of view throws
     * ClassCastException.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Formats the current moment in Indonesian (the legacy locale code "in") on Jakarta time; the
     * expected values below assume the widget dates in this zone and language, whatever the test
     * machine's own zone is.
     */
    static String jakarta(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, new Locale("in", "ID"));
        format.setTimeZone(TimeZone.getTimeZone("Asia/Jakarta"));
        return format.format(new Date());
    }

    @Test
    public void widgetShowsTheDayWithSettingsHolidaysEventsAndOtonan() throws Exception {
        // Settings as key=value lines: info type 1, dark theme, font size 20 (checked below as
        // 20sp on the title), and four custom date card values.
        write("balicandra.ini", "widgetInfoType=1\ncurrentTheme=dark\ncurrentFontSize=20\n"
                + "customDateCardLeft1=13\ncustomDateCardLeft2=12\ncustomDateCardRight1=11\ncustomDateCardRight2=22\n");
        // Holiday file named by the current Jakarta year plus -id.csv, holding one "day
        // month-name,title" line for today, so today counts as a national holiday.
        write(jakarta("yyyy") + "-id.csv", jakarta("d MMMM") + ",Hari Uji Nasional\n");
        // Two events for today in "month,day,flag,title" form with CRLF endings; the list must
        // keep the row whose third field is 0 and leave out the one with 1.
        write("events-id.csv", jakarta("M,d,") + "0,Rapat Banjar\r\n" + jakarta("M,d,") + "1,Dibatalkan\r\n");
        // Uses the default zone and locale, unlike jakarta, so otonan1 is "now" as the device
        // clock shows it.
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        // otonan1 is today and otonan2 long past; the list must then name "Otonan Made".
        write("otoncache/1.json", "{\"nama\":\"Made\",\"otonan1\":\"" + now + "\",\"otonan2\":\"2000-01-01 00:00:00\"}");

        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        // Robolectric inflates the layout and runs the provider's onUpdate; getViewFor returns the
        // view with the resulting RemoteViews applied.
        int id = shadowOf(manager).createWidget(BaliCandraWidget.class, R.layout.bc_widget);
        View widget = shadowOf(manager).getViewFor(id);
        // Reference values for the same instant, which the widget texts must reproduce field by
        // field.
        JSONObject day = new JSONObject(MiServer.loadSakaMillis(System.currentTimeMillis()));

        assertEquals(jakarta("EEEE, d MMMM yyyy"), text(widget, R.id.appwidget_title));
        String saka = day.getString("namaSaptawara") + " " + day.getString("namaPancawara") + " "
                + day.getString("namaWuku") + " " + day.getInt("tahunSaka");
        assertEquals(saka, text(widget, R.id.tv_caka_all));
        // With the whole Saka line in tv_caka_all, the separate tv_caka must be hidden.
        assertEquals(View.GONE, widget.findViewById(R.id.tv_caka).getVisibility());
        assertEquals("Urip " + day.getInt("uripPancaSapta"), text(widget, R.id.tv_eka));
        // Accepts for example "Penanggal 5" or "Pangelong 14/15".
        assertTrue(text(widget, R.id.tv_dwi).matches("(Penanggal|Pangelong) \\d+(/\\d+)?"));
        assertEquals(day.getString("namaSasih"), text(widget, R.id.tv_sad));
        assertEquals(day.getString("namaLintang"), text(widget, R.id.tv_sapta));
        assertEquals(day.getString("namaCaturwara"), text(widget, R.id.tv_catur));
        // a national holiday makes the date red; the dark theme lightens the red
        assertEquals(Color.parseColor("#EF9A9A"), ((TextView) widget.findViewById(R.id.tv_dd)).getCurrentTextColor());
        // Ordinary text is white in the dark theme, while the holiday date above uses the light
        // red.
        assertEquals(Color.WHITE, ((TextView) widget.findViewById(R.id.tv_caka_all)).getCurrentTextColor());
        // The value 20 from currentFontSize, converted as sp with the display metrics; 0.01 allows
        // for float rounding.
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, app.getResources().getDisplayMetrics()),
                ((TextView) widget.findViewById(R.id.appwidget_title)).getTextSize(), 0.01);
        assertEquals(R.drawable.widgetshape_dark, shadowOf(widget.getBackground()).getCreatedFromResId());
        assertEquals(expectedDateBackground(day), backgroundOf(widget.findViewById(R.id.tv_dd)));

        // After this onUpdate-driven update the mode file holds 1; the refresh test expects 2
        // after an update delivered by broadcast.
        assertEquals("1", read("widget_mode.txt").trim());
        String all = read("today_widget_list.txt");
        assertTrue(all.contains("\"Otonan Made\"") && all.contains("Hari Uji Nasional") && all.contains("Rapat Banjar"));
        assertFalse(all.contains("Dibatalkan"));
        // The large list must carry the day's namaBethara value and must not contain the text
        // pancasaptawuku.
        assertTrue(read("today_widget_list_besar.txt").contains(day.getString("namaBethara")));
        assertFalse(read("today_widget_list_besar.txt").contains("pancasaptawuku"));
    }

    /**
     * Gives 0 for a view with no background, which matches the 0 that expectedDateBackground gives
     * for a plain day.
     */
    static int backgroundOf(View view) {
        return view.getBackground() == null ? 0 : shadowOf(view.getBackground()).getCreatedFromResId();
    }

    /** The day kinds that mark the date, in the dark theme, on Android 28 and later. */
    static int expectedDateBackground(JSONObject day) throws Exception {
        // The holiday names as JSON text, so contains finds a name anywhere in the array.
        String holidays = day.getJSONArray("namaBaliHolidays").toString();
        boolean rerainan = day.getInt("isRerainan") == 1;
        boolean buda = day.getInt("noSaptawara") == 3 && day.getInt("noPancawara") >= 4;
        // The checks run in a fixed priority: Purnama, Tilem, the buda case, Kajeng Kliwon, then
        // rerainan alone. For example, a Purnama day that is also rerainan gives
        // bigddshape_purnama2_alt, and a day matching none of them gives 0.
        if (holidays.contains("Purnama")) return rerainan ? R.drawable.bigddshape_purnama2_alt : R.drawable.bigddshape_purnama_alt;
        if (holidays.contains("Tilem")) return rerainan ? R.drawable.bigddshape_tilem2_dark_alt : R.drawable.bigddshape_tilem_dark_alt;
        if (buda) return rerainan ? R.drawable.bigddshape_budacemeng2 : R.drawable.bigddshape_budacemeng;
        // Kajeng Kliwon has one drawable whether or not the day is rerainan.
        if (day.getInt("isKajengKliwon") == 1) return R.drawable.bigddshape_kajengkliwon2_dark;
        return rerainan ? R.drawable.bigddshape : 0;
    }

    /**
     * Alarms must follow the widget's life: placing a widget schedules one, and disabling the
     * widget clears them.
     */
    @Test
    public void widgetRefreshIsScheduledWhileWidgetsExist() throws Exception {
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        shadowOf(manager).createWidget(BaliCandraWidget.class, R.layout.bc_widget);
        // Placing the widget alone must already have scheduled the widget's alarm, as
        // AppStartTest.alarms lists it.
        assertTrue(AppStartTest.alarms(app).contains(".BaliCandraWidget null 900000"));
        // Removes the file left by the onUpdate run, so the check below sees only what the
        // broadcast-driven update writes.
        new File(files, "widget_mode.txt").delete();
        MiServer.updateWidget(app);
        // updateWidget works through a broadcast; only after the first recorded broadcast is
        // delivered must the mode file hold 2.
        deliver(shadowOf(app).getBroadcastIntents().get(0));
        assertEquals("2", read("widget_mode.txt").trim());

        // ACTION_APPWIDGET_DISABLED is what the system sends when the last widget is removed;
        // afterwards no alarm may remain.
        new BaliCandraWidget().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        assertTrue(AppStartTest.alarms(app).isEmpty());
    }

    @Test
    public void agendaListHasOneRowPerEntryAndATapSearchesTheApp() throws Exception {
        write("widget_mode.txt", "3");
        // Rows in the JSON form the factory reads (header, contentType, textColor, fontSize); the
        // factory must report exactly these two.
        JSONArray rows = new JSONArray()
                .put(new JSONObject().put("header", "Galungan").put("contentType", "rerainan").put("textColor", Color.RED).put("fontSize", 14))
                .put(new JSONObject().put("header", "Urip 13").put("contentType", "urippenanggal").put("textColor", Color.BLACK).put("fontSize", 14));
        write("today_widget_list.txt", rows.toString());
        // The same intent starts the service and asks for its factory; no widget with id 7 is
        // created in this test.
        Intent adapter = new Intent(app, WidgetListService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7);
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(WidgetListService.class, adapter)
                .create().get().onGetViewFactory(adapter);
        assertEquals(2, factory.getCount());
        RemoteViews row = factory.getViewAt(0);
        // apply inflates the row's RemoteViews under a throwaway FrameLayout, so its TextViews can
        // be read.
        View view = row.apply(app, new FrameLayout(app));
        assertEquals("Galungan", text(view, R.id.header));
        assertEquals(Color.RED, ((TextView) view.findViewById(R.id.header)).getCurrentTextColor());

        // A tap on a row arrives as ACTION_APPWIDGET_PICK carrying the row text in customInfo; the
        // widget must open MainActivity with that text under ACTION_SEARCH.
        Intent tap = new Intent(app, BaliCandraWidget.class).setAction(AppWidgetManager.ACTION_APPWIDGET_PICK)
                .putExtra("customInfo", "Galungan");
        new BaliCandraWidget().onReceive(app, tap);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("Galungan", open.getStringExtra("ACTION_SEARCH"));
    }
}
