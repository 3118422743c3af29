/*
 * Supplies the rows of a home-screen widget list. populateList reads the widget mode from
 * widget_mode.txt, then loads a JSON array from the file for that mode. getViewAt turns each array
 * entry into one row through WidgetListItem. The list is loaded in the constructor and again on
 * onCreate and on each onDataSetChanged.
 */
package com.evsaza.balicandra;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import org.json.JSONArray;

public class WidgetListFactory implements RemoteViewsService.RemoteViewsFactory {
    Context context;
    int appWidgetId;
    JSONArray jsonArrayRows = null;
    /**
     * Default mode, used when widget_mode.txt is missing or not a number.
     */
    int widgetInfoMode = BaliCandraWidget.WIDGET_KECIL;

    WidgetListFactory(Context context, Intent intent) {
        this.context = context;
        appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        populateList();
    }

    public void populateList() {
        try {
            String fnData = MiServer.getAppDataDir(context) + "/files/widget_mode.txt";
            String dtWidgetMode = MiServer.fileReadAllText(fnData);
            // Trims first because the file may end with whitespace or a newline that parseInt
            // rejects.
            widgetInfoMode = Integer.parseInt(dtWidgetMode.trim());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // today_widget_list
        try {
            // Modes other than BESAR and KECIL, such as LIST, read the plain
            // today_widget_list.txt.
            String fnData = MiServer.getAppDataDir(context) + "/files/today_widget_list.txt";
            if (widgetInfoMode == BaliCandraWidget.WIDGET_BESAR) {
                fnData = MiServer.getAppDataDir(context) + "/files/today_widget_list_besar.txt";
            } else if (widgetInfoMode == BaliCandraWidget.WIDGET_KECIL) {
                fnData = MiServer.getAppDataDir(context) + "/files/today_widget_list_kecil.txt";
            }

            String dt = MiServer.fileReadAllText(fnData);
            // On failure jsonArrayRows keeps its previous contents, so the widget shows stale rows
            // rather than none.
            jsonArrayRows = new JSONArray(dt);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getCount() {
        if (jsonArrayRows == null) return 0;
        else return jsonArrayRows.length();
    }

    @Override
    public long getItemId(int position) {
        // Row ids are positions, which are reported as stable.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public RemoteViews getViewAt(int position) {
        // Prepare listview items
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_list_item);
        try {
            // If the entry lacks a key, fromJSONObject returns null, the next line throws, and the
            // row is returned with its layout defaults.
            WidgetListItem wlist = WidgetListItem.fromJSONObject(jsonArrayRows.getJSONObject(position));
            rv.setInt(R.id.header, "setTextColor", wlist.textColor);
            // LIST mode aligns rows to the start; the other modes center them.
            if (widgetInfoMode == BaliCandraWidget.WIDGET_LIST) {
                rv.setInt(R.id.header_wrapper, "setGravity", Gravity.START);
            } else {
                rv.setInt(R.id.header_wrapper, "setGravity", Gravity.CENTER_HORIZONTAL);
            }

            rv.setTextViewText(R.id.header, wlist.header);
            rv.setTextViewTextSize(R.id.header, android.util.TypedValue.COMPLEX_UNIT_SP, wlist.fontSize);

            Bundle extras = new Bundle();
            // Fill-in extras are merged into the click template the widget sets on the list,
            // telling it which row and text was tapped.
            extras.putInt("customExtras", position);
            extras.putString("customInfo", wlist.header);
            Intent fillInIntent = new Intent();
            fillInIntent.putExtras(extras);
            rv.setOnClickFillInIntent(R.id.header, fillInIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rv;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null makes the widget use its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public void onCreate() {
        populateList();
    }

    @Override
    public void onDataSetChanged() {
        populateList();
    }

    @Override
    public void onDestroy() {
    }
}
