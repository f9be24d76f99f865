/*
 * Represents one row of the widgets table and converts it in both directions. asContentValues
 * produces the values DBWrapper inserts, and valueOf rebuilds an object from a query cursor. The
 * nested Attr enum gives DBHelper each column's name and SQL type for creating the table, and it
 * caches the cursor index of its column for reading. Column names are the enum constant names, so
 * renaming a constant changes the schema.
 */
package com.opera.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

public class WidgetInfo implements TableInfo {

    private final static String TAG = "WidgetInfo";
    private static String[] sColumns;

    private String mWidgetId;
    private long mWidgetToken;
    private String mWidgetName;
    private String mWidgetIconPath;

    // SQL attributes
    public enum Attr implements Attribute {
        WIDGET_ID ("TEXT"),         // Opera widget id
        WIDGET_TOKEN ("INTEGER"),   // Widget token
        WIDGET_NAME ("TEXT"),       // Widget name
        WIDGET_ICON_PATH ("TEXT"); // Path to the icon.
                                    // NULL means there is no any icon

        private String mSqlType;

        /**
         * -1 means the index has not been looked up yet. The first cursor read fixes it, and later
         * cursors reuse it, which holds only while every cursor lists the columns in the same
         * order, as queries built from getSqlColumns do.
         */
        private int mSqlColumnIndex = -1;


        Attr(String sqlType) {
            mSqlType = sqlType;
        }

        public String getSqlName() {
            // The enum's default toString gives the constant name, for example WIDGET_ICON_PATH.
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

        private void fetchColumnIndex(Cursor cursor){
            // If the column is absent, getColumnIndex returns -1, which leaves the cache unset, so
            // the lookup is repeated on the next read.
            if (mSqlColumnIndex == -1)
                mSqlColumnIndex = cursor.getColumnIndex(this.getSqlName());
        };

        public long asLong(Cursor cursor) {
            fetchColumnIndex(cursor);
            return cursor.getLong(getSqlColumnIndex());
        };

        public int asInteger(Cursor cursor) {
            fetchColumnIndex(cursor);
            return cursor.getInt(getSqlColumnIndex());
        };

        public String asString(Cursor cursor) {
            fetchColumnIndex(cursor);
            return cursor.getString(getSqlColumnIndex());
        };

        public byte[] asBlob(Cursor cursor) {
            fetchColumnIndex(cursor);
            return cursor.getBlob(getSqlColumnIndex());
        }
    }

    static {
        Log.i(TAG,"static init");
        Attr[] attrs = Attr.values();
        sColumns = new String[attrs.length];

        // Columns follow the Attr declaration order: WIDGET_ID, WIDGET_TOKEN, WIDGET_NAME,
        // WIDGET_ICON_PATH.
        for (int i = 0; i < attrs.length; ++i)
            sColumns[i] = attrs[i].getSqlName();
    }

    public static String[] getSqlColumns() {
        // Hands out the shared array itself, so a caller that modifies it changes the columns of
        // every later query.
        return sColumns;
    }

    public static WidgetInfo valueOf(Cursor cursor) {
        String widgetId    = Attr.WIDGET_ID.asString(cursor);
        long widgetToken   = Attr.WIDGET_TOKEN.asLong(cursor);
        String widgetName  = Attr.WIDGET_NAME.asString(cursor);
        // Is null when the row stores no icon path, and WidgetData then leaves the default icon
        // unset.
        String widgetIconPath = Attr.WIDGET_ICON_PATH.asString(cursor);

        return new WidgetInfo(widgetId, widgetToken, widgetName, widgetIconPath);
    }

    public WidgetInfo(String widgetId, long widgetToken, String widgetName, String widgetIconPath) {
        mWidgetId = widgetId;
        mWidgetToken = widgetToken;
        mWidgetName = widgetName;
        mWidgetIconPath = widgetIconPath;
    }

    public ContentValues asContentValues() {
        ContentValues val = new ContentValues();
        val.put(Attr.WIDGET_ID.getSqlName(), mWidgetId);
        val.put(Attr.WIDGET_TOKEN.getSqlName(),mWidgetToken);
        val.put(Attr.WIDGET_NAME.getSqlName(),mWidgetName);
        val.put(Attr.WIDGET_ICON_PATH.getSqlName(), mWidgetIconPath);
        return val;
    }

    /**
     * Gets Opera widget id
     *
     * @return Opera widget id
     */
    public String getWidgetId() {
        return mWidgetId;
    }

    /**
     * Returns the human readable form of dealt widget name
     */
    public String getWidgetName() {
        return mWidgetName;
    }

    /**
     * Returns the file path to the icon
     *
     * @return a String, which is the path to the icon file
     */
    public String getWidgetIconPath() {
        return mWidgetIconPath;
    }

    @Override
    public String toString() {
        // The token is left out of this text.
        return String.format("[WidgetInfo] id: %s \n widgetName: %s \n widgetIconPath: %s",
                              mWidgetId,
                              mWidgetName,
                              mWidgetIconPath);
    }
}
