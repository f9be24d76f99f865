// Stand-in for the phone's contacts store: a ContentProvider for ContactsContract.AUTHORITY on
// SQLite serving raw_contacts, data, contacts and raw_contacts/#/entity. The test that needs it
// registers it; it is not in the manifest.
package com.opera.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

public class ContactsStore extends ContentProvider {
    /** The account type the phone gives a contact stored without an account. */
    public static final String LOCAL_ACCOUNT_TYPE = "com.android.localphone";

    private static final int RAW_CONTACTS = 1, ENTITY = 2, DATA = 3, CONTACTS = 4;
    private static final UriMatcher URIS = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        URIS.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS);
        URIS.addURI(ContactsContract.AUTHORITY, "raw_contacts/#/entity", ENTITY);
        URIS.addURI(ContactsContract.AUTHORITY, "data", DATA);
        URIS.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_type TEXT,"
                + " account_name TEXT, sourceid TEXT, deleted INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL,"
                + " mimetype TEXT, data1 TEXT, data2 TEXT, data3 TEXT)");
        // One contact for each raw contact that is not deleted.
        db.execSQL("CREATE VIEW contacts AS SELECT _id, (SELECT data1 FROM data WHERE raw_contact_id = raw_contacts._id"
                + " AND mimetype = '" + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
                + "') AS display_name FROM raw_contacts WHERE deleted = 0");
        // A raw contact with each of its data rows, or once with null data columns when it has none.
        db.execSQL("CREATE VIEW entity AS SELECT r._id AS _id, r.sourceid AS sourceid, r.deleted AS deleted,"
                + " r.account_type AS account_type, r.account_name AS account_name, d._id AS data_id,"
                + " d.mimetype AS mimetype, d.data1 AS data1, d.data2 AS data2, d.data3 AS data3"
                + " FROM raw_contacts r LEFT JOIN data d ON d.raw_contact_id = r._id");
        return true;
    }

    private static String table(Uri uri) {
        switch (URIS.match(uri)) {
        case RAW_CONTACTS: return "raw_contacts";
        case DATA: return "data";
        case CONTACTS: return "contacts";
        default: throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (URIS.match(uri) != ENTITY) {
            return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
        }
        String where = "_id = ?" + (selection != null ? " AND (" + selection + ")" : "");
        int n = selectionArgs != null ? selectionArgs.length : 0;
        String[] args = new String[n + 1];
        args[0] = uri.getPathSegments().get(1);
        if (n > 0) {
            System.arraycopy(selectionArgs, 0, args, 1, n);
        }
        return db.query("entity", projection, where, args, null, null, sortOrder != null ? sortOrder : "data_id");
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        if (URIS.match(uri) == RAW_CONTACTS && row.getAsString(ContactsContract.RawContacts.ACCOUNT_TYPE) == null) {
            row.put(ContactsContract.RawContacts.ACCOUNT_TYPE, LOCAL_ACCOUNT_TYPE);
        }
        long id = db.insertOrThrow(table(uri), null, row);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(table(uri), values, selection, selectionArgs);
    }

    /** As on the phone, a deleted raw contact is only marked deleted; data rows go at once. */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (URIS.match(uri) == RAW_CONTACTS) {
            ContentValues deleted = new ContentValues();
            deleted.put(ContactsContract.RawContacts.DELETED, 1);
            return db.update("raw_contacts", deleted, selection, selectionArgs);
        }
        return db.delete(table(uri), selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
