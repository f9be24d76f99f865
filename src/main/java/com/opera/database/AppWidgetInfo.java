package com.opera.database;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * Class is used to simplify a bunch of methods and attributes for managing data for OperaAppWidget
 * into one object for getting them.
 *
 */
public class AppWidgetInfo implements TableInfo {

    /**
     * Built on the first getSqlColumns call and then shared by every caller.
     */
    private static String[] sColumns;

    private long mAppWidgetId;
    private String mWidgetId;

    // SQL attributes
    public enum Attr implements Attribute {
        /**
         * Each constant's name is its SQL column name. Renaming a constant renames the column that
         * queries use, but existing tables keep the old name.
         */
        APP_WIDGET_ID ("INTEGER"),   // App widget id
        WIDGET_ID     ("TEXT");     // Opera widget id

        private String mSqlType;
        /**
         * -1 means not looked up yet. The index is cached on the enum constant, so it is shared by
         * all cursors and is correct only while every cursor uses the same column layout.
         */
        private int mSqlColumnIndex = -1;

        Attr(String sqlType) {
            mSqlType = sqlType;
        }

        public String getSqlName() {
            // Returns the constant's declared name, for example "APP_WIDGET_ID".
            return super.toString();
        }

        public String getSqlType() {
            return mSqlType;
        }

        public int getSqlColumnIndex() {
            return mSqlColumnIndex;
        }

        public void setSqlColumnIndex(int sqlColumnIndex) {
            mSqlColumnIndex = sqlColumnIndex;
        }
    }

    public static AppWidgetInfo valueOf(Cursor cursor) {

        /*
         * Cursor column indexes are cached at the first occurrence when the column index
         * is requested. It is expected that all enums containing database properties
         * has their unique aliases.
         */
        if (Attr.APP_WIDGET_ID.getSqlColumnIndex() == -1)
            Attr.APP_WIDGET_ID.setSqlColumnIndex(
                  cursor.getColumnIndex(Attr.APP_WIDGET_ID.getSqlName()) );
        long appWidgetId = cursor.getLong(Attr.APP_WIDGET_ID.getSqlColumnIndex());

        if (Attr.WIDGET_ID.getSqlColumnIndex() == -1)
            Attr.WIDGET_ID.setSqlColumnIndex(
                  cursor.getColumnIndex(Attr.WIDGET_ID.getSqlName()) );
        String widgetId = cursor.getString(Attr.WIDGET_ID.getSqlColumnIndex());

        return new AppWidgetInfo(appWidgetId, widgetId);
    }

    public AppWidgetInfo(long appWidgetId, String widgetId) {
        mAppWidgetId = appWidgetId;
        mWidgetId = widgetId;
    }

    public static String[] getSqlColumns() {
        // Array order follows the Attr declaration order: APP_WIDGET_ID, then WIDGET_ID.
        if (sColumns == null) {
            Attr[] attrs = Attr.values();
            sColumns = new String[attrs.length];

            for (int i = 0; i < attrs.length; ++i)
                sColumns[i] = attrs[i].getSqlName();
        }
        return sColumns;
    }

    public ContentValues asContentValues() {
        ContentValues val = new ContentValues();
        val.put(Attr.APP_WIDGET_ID.getSqlName(), mAppWidgetId);
        val.put(Attr.WIDGET_ID.getSqlName(), mWidgetId);
        return val;
    }

    public long getAppWidgetId() {
        return mAppWidgetId;
    }

    public String getWidgetId() {
        return mWidgetId;
    }
}
