// Stand-in for the phone's contacts store: a ContentProvider for ContactsContract.AUTHORITY on
// SQLite serving raw_contacts, data, contacts, raw_contacts/#/entity and aggregation_exceptions
// (keep together). The test that needs it registers it; it is not in the manifest.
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
    private static final int RAW_CONTACTS = 1, ENTITY = 2, DATA = 3, CONTACTS = 4, AGGREGATION = 5;
    private static final UriMatcher URIS = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        URIS.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS);
        URIS.addURI(ContactsContract.AUTHORITY, "raw_contacts/#/entity", ENTITY);
        URIS.addURI(ContactsContract.AUTHORITY, "data", DATA);
        URIS.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
        URIS.addURI(ContactsContract.AUTHORITY, "aggregation_exceptions", AGGREGATION);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // The database is held in memory and lives only as long as this provider object, unlike
        // the phone's contacts store, which keeps contacts on disk.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_type TEXT,"
                + " account_name TEXT, sourceid TEXT, deleted INTEGER NOT NULL DEFAULT 0, contact_id INTEGER)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL,"
                + " mimetype TEXT, data1 TEXT, data2 TEXT, data3 TEXT)");
        // One contact for each set of joined raw contacts that are not deleted, named by the first.
        db.execSQL("CREATE VIEW contacts AS SELECT _id, (SELECT data1 FROM data WHERE raw_contact_id = first"
                + " AND mimetype = '" + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
                + "') AS display_name FROM (SELECT contact_id AS _id, MIN(_id) AS first FROM raw_contacts"
                + " WHERE deleted = 0 GROUP BY contact_id)");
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

    /**
     * As on many phones, a raw contact stored without an account keeps a null account type. Each
     * new raw contact starts a contact of its own.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db.insertOrThrow(table(uri), null, values);
        if (URIS.match(uri) == RAW_CONTACTS) {
            db.execSQL("UPDATE raw_contacts SET contact_id = _id WHERE _id = ?", new Object[] {id});
        }
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Every write to aggregation_exceptions joins the two raw contacts and returns 1, whatever
        // TYPE asks for. On a phone, a KEEP_SEPARATE or AUTOMATIC type does not join them this
        // way.
        if (URIS.match(uri) == AGGREGATION) {
            // Keep together: the second raw contact joins the first one's contact.
            db.execSQL("UPDATE raw_contacts SET contact_id = (SELECT contact_id FROM raw_contacts WHERE _id = ?) WHERE _id = ?",
                    new Object[] {values.getAsLong(ContactsContract.AggregationExceptions.RAW_CONTACT_ID1),
                            values.getAsLong(ContactsContract.AggregationExceptions.RAW_CONTACT_ID2)});
            return 1;
        }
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
        // Returns null for every URI, whereas the phone's provider names a MIME type for the URIs
        // it serves.
        return null;
    }
}
