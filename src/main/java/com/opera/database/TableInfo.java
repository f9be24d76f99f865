package com.opera.database;

import android.content.ContentValues;

public interface TableInfo {
    /**
     * Gets ContentValue object which can be used as a table row.
     *
     * @return ContentValues - table row data
     */
    public ContentValues asContentValues();
}
