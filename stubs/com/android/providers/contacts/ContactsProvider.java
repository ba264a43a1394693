// Stand-in for the device's contacts provider (authority com.android.contacts), which the test
// runtime does not have: raw contacts, their data rows and the contact groups in an in-memory
// SQLite database. The data rows keep the provider's own column names (mimetype, data1..data15
// with the photo blob in data15), so ContactsContract's column constants name them directly; a
// data row's contact_id is its raw_contact_id. Register it for the authority before use.
package com.android.providers.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.Arrays;
import java.util.List;

public class ContactsProvider extends ContentProvider {
    private static final List<String> TABLES = Arrays.asList("raw_contacts", "data", "groups");
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, deleted INTEGER DEFAULT 0)");
                StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " raw_contact_id INTEGER, contact_id INTEGER, mimetype TEXT");
                for (int i = 1; i <= 14; i++) {
                    data.append(", data").append(i).append(" TEXT");
                }
                db.execSQL(data.append(", data15 BLOB)").toString());
                db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, sourceid TEXT,"
                        + " deleted INTEGER DEFAULT 0, should_sync INTEGER DEFAULT 1, group_visible INTEGER DEFAULT 0)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
        return true;
    }

    private static String table(Uri uri) {
        String table = uri.getPathSegments().isEmpty() ? "" : uri.getPathSegments().get(0);
        if (!TABLES.contains(table)) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return table;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        ContentValues row = new ContentValues(values);
        if (row.containsKey(ContactsContract.Data.RAW_CONTACT_ID) && table.equals("data")) {
            row.put(ContactsContract.Data.CONTACT_ID, row.getAsLong(ContactsContract.Data.RAW_CONTACT_ID));
        }
        return ContentUris.withAppendedId(uri, db.insertOrThrow(table, "_id", row));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(table(uri), values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(table(uri), selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
