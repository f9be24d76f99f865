/*
 * Binds the generic DBWrapper to the app widgets table, whose name comes from a string resource.
 * Its add, find, update and remove calls therefore read and write AppWidgetInfo rows, using that
 * class's column list and cursor parser.
 */
package com.opera.database;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.opera.R;

/**
 * AppWidgetDBWrapper can combine a bunch of information about OperaAppWidget into one
 * object - AppWidgetInfo.
 *
 */
public class AppWidgetDBWrapper extends DBWrapper<AppWidgetInfo> {
    private static final String TAG = "OPERA OperaAppWidgetDBWrapper";

    public AppWidgetDBWrapper(Context context) {
        super(context, R.string.opera_app_widgets_table_name);
        Log.d(TAG,"OperaAppWidgetsDBWrapper()");
    }

    protected String[] getSQLColumns() {
        return AppWidgetInfo.getSqlColumns();
    }

    protected AppWidgetInfo valueOf(Cursor c) {
        return AppWidgetInfo.valueOf(c);
    }
}
