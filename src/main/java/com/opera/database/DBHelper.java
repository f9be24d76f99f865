/*
 * Creates the SQLite schema the first time the database is opened. It builds a widgets table from
 * WidgetInfo's attributes and an app widgets table from AppWidgetInfo's attributes, adding a
 * foreign key from the app widget's widget id column to the widgets table. The database name and
 * version are read from string resources. The version string must parse as an integer, or the
 * constructor throws NumberFormatException.
 */
package com.opera.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.opera.R;

public class DBHelper extends SQLiteOpenHelper {
    private final static String TAG = "DBHelper";
    private Context mContext;

    // Constructor
    DBHelper(Context context){
        super(context,
                context.getResources().getString(R.string.opera_db_name),
                null,
                Integer.parseInt(context.getResources().getString(R.string.opera_db_version)));

        Log.d(TAG, "DBHelper()");
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(TAG, "DBHelper.onCreate()");

        String tableName = mContext.getResources().getString(R.string.opera_widgets_table_name);
        createTable(db,
                    tableName,
                    WidgetInfo.Attr.values(),
                    "");

        tableName = mContext.getResources().getString(R.string.opera_app_widgets_table_name);
        // Declares that changing a widget's id updates the matching app widget rows, and that
        // deleting a widget sets their widget id to NULL.
        String foreignKey =
                String.format(
                        "FOREIGN KEY(%s) REFERENCES %s(%s) ON UPDATE CASCADE ON DELETE SET NULL",
                        AppWidgetInfo.Attr.WIDGET_ID.getSqlName(),
                        mContext.getResources().getString(R.string.opera_widgets_table_name),
                        WidgetInfo.Attr.WIDGET_ID.getSqlName());

        createTable(db, tableName, AppWidgetInfo.Attr.values(), foreignKey);
    }

    private void createTable(SQLiteDatabase db,
                             String tableName,
                             Attribute[] attrs,
                             String additionalOptions) {

        Log.d(TAG, String.format("createTable: %s", tableName));

        // Every table gets an _id integer primary key ahead of the attribute columns. For
        // AppWidgetInfo the finished statement reads "CREATE TABLE name (_id INTEGER PRIMARY KEY,
        // APP_WIDGET_ID INTEGER, WIDGET_ID TEXT,FOREIGN KEY(...) ...);".
        String sqlComm = "CREATE TABLE " + tableName + " (_id INTEGER PRIMARY KEY";

        for (Attribute attribute : attrs)
            sqlComm += String.format(", %s %s", attribute.getSqlName(), attribute.getSqlType());

        // An empty options string, as passed for the widgets table, appends no extra clause.
        if (additionalOptions.length() > 0)
            sqlComm += "," + additionalOptions;

        sqlComm += ");";

        Log.d(TAG, sqlComm);
        try {
            db.execSQL(sqlComm);
        } catch (SQLException e) {
            // The SQLException is replaced by an unchecked exception without its cause, so
            // onCreate fails and the error propagates out of the call that opened the database.
            throw new RuntimeException("Create table failed");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only logs. No schema change is made when the version resource is raised.
        Log.d(TAG, String.format("onUpgrade - from: %d, to: %d", oldVersion, newVersion));
    }
}
