/*
 * Implements generic insert, delete, update and select operations over one table whose name comes
 * from a string resource. Subclasses supply the column list and the row parser. Each call gets the
 * database from this wrapper's DBHelper and builds a single "column=?" condition from an Attribute
 * and the string form of a value. Rows come back as InfoT objects through valueOf. Call close when
 * finished to release the helper's database.
 */
package com.opera.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.opera.Log;

import java.util.ArrayList;

/**
 * Provides a wrapper over different SQL requests to database.
 * Subclasses provide an interface to work with specific tables.
 *
 */
public abstract class DBWrapper<InfoT extends TableInfo> {

    private static final String TAG = "OPERA DBWrapper";

    protected DBHelper mDBHelper;
    private String mTableName;

    public DBWrapper(Context context, int tableNameId) {
        // Each wrapper owns its own helper instance, so closing one wrapper does not close another
        // wrapper's database.
        mDBHelper = new DBHelper(context);
        mTableName = context.getString(tableNameId);
        Log.d(TAG, String.format("DBWrapper(%s, %s)", context.getPackageName(), tableNameId));
    };

    public void close() {
        mDBHelper.close();
    }

    /**
     *  Adds the information to the DB
     */
    public long add(InfoT info) throws SQLException {
        Log.d(TAG, "add");
        SQLiteDatabase database = mDBHelper.getWritableDatabase();
        // SQLiteDatabase.insert returns -1 on failure instead of throwing, which is turned into an
        // SQLException here. On success, the new row id is returned.
        long row = database.insert(mTableName,  null, info.asContentValues());

        if (row == -1)
            throw new SQLException("Failed to insert a new row");

        return row;
    }

    /**
     *  Removes information from DB filtered by condition (single value)
     */
    public <T> void removeBy(Attribute attr, T whereValue) throws SQLException {
        Log.d(TAG, "removeBy");
        String selection = String.format("%s=?", attr.getSqlName());
        // The value is bound by its toString, so it must not be null; for example, a long 7 is
        // bound as "7".
        String[] selectionArgs = new String[] { whereValue.toString() };
        SQLiteDatabase database = mDBHelper.getWritableDatabase();
        int count = database.delete(mTableName, selection, selectionArgs);

        // delete returns the number of rows removed, so matching no rows is not treated as an
        // error.
        if (count < 0){
            throw new SQLException("Failed to remove the row");
        }
    }

    /**
     * Update single attribute by where value
     */
    public <UpdateT, T> void updateAttrBy(Attribute updateAttr, UpdateT newValue,
                                                  Attribute attr, T whereValue)
                                                  throws SQLException {
        Log.d(TAG, "updateAttrBy");
        ContentValues values = new ContentValues();
        // Whatever its type, the new value is stored as its string form.
        values.put(updateAttr.getSqlName(), newValue.toString());
        updateBy(values, attr, whereValue);
    }

    /**
     * Updates record in DB
     */
    public <UpdateT, T> void updateBy(ContentValues values, Attribute whererAttr, T whereValue)
                                              throws SQLException {
        Log.d(TAG, "updateBy");
        String selection = String.format("%s=?", whererAttr.getSqlName());
        String[] selectionArgs = new String[] { whereValue.toString() };
        SQLiteDatabase databse = mDBHelper.getWritableDatabase();
        // update returns the number of rows changed, so zero matches passes silently.
        int count = databse.update(mTableName, values, selection, selectionArgs);

        if (count < 0)
            throw new SQLException("Failed to update the row");
    }

    /**
     * Gets all values from DB by sqlName , Object
     */
    public <T>ArrayList<InfoT> findBy(Attribute attr, T whereValue){
        Log.d(TAG, "findBy");
        String selection = String.format("%s=?", attr.getSqlName());
        String[] selectionArgs = new String[] { whereValue.toString() };
        SQLiteDatabase database = mDBHelper.getReadableDatabase();

        Cursor c =
                database.query(mTableName,
                getSQLColumns(),
                selection,
                selectionArgs,
                null,
                null,
                null);

        ArrayList <InfoT> foundResults = new ArrayList<InfoT>();
        // Walks every row, converting each one with the subclass valueOf. An empty result gives an
        // empty list, not null.
        if (c.getCount() > 0 && c.moveToFirst()) {
            do {
                foundResults.add(valueOf(c));
            } while (c.moveToNext());
        }
        c.close();
        return foundResults;
    }

    /**
     * Return the values found in DB
     */
    public <T>ArrayList<InfoT> getAll(Attribute orderBy){
        Log.d(TAG, "findBy");
        SQLiteDatabase database = mDBHelper.getReadableDatabase();
        // Selects every row with no filter, sorted by the column named after orderBy, which must
        // not be null.
        Cursor c = database.query(mTableName, getSQLColumns(), null, null, null, null, orderBy.getSqlName());
        ArrayList <InfoT> foundResults = new ArrayList<InfoT>();

        if (c.getCount() > 0 && c.moveToFirst()) {
            do {
                foundResults.add(valueOf(c));
            } while (c.moveToNext());
        }
        c.close();
        return foundResults;
    }

    /**
     * The columns requested by both queries; valueOf relies on them being present in the cursor.
     */
    protected abstract String[] getSQLColumns();
    protected abstract InfoT valueOf(Cursor c);
}
