// Stand-in for the phone's contacts store (stubs/, see README): a ContentProvider on SQLite for
// authority com.android.contacts. Each raw contact is its own contact; data rows hang from raw
// contacts; the contacts, phones and emails views read across them; groups and photos are served.
package com.BrariVia.LazyDroidServer.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ContactsProviderStub extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // The database lives in memory only, so each new provider starts empty but for the one
        // group, where the phone's provider keeps its data in a file.
        db = SQLiteDatabase.create(null);
        StringBuilder data = new StringBuilder();
        for (int i = 1; i <= 14; i++) {
            data.append(", data").append(i).append(" TEXT");
        }
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_type TEXT, account_name TEXT,"
                + " starred INTEGER DEFAULT 0, last_time_contacted INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT,"
                + " is_primary INTEGER DEFAULT 0" + data + ", data15 BLOB)");
        db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, system_id TEXT, notes TEXT)");
        db.execSQL("INSERT INTO groups (title, system_id) VALUES ('My Contacts', 'Contacts')");
        db.execSQL("CREATE VIEW raw_view AS SELECT *, _id AS contact_id FROM raw_contacts");
        db.execSQL("CREATE VIEW contacts AS SELECT r._id AS _id, r.starred AS starred, r.last_time_contacted AS last_time_contacted,"
                + " (SELECT data1 FROM data WHERE raw_contact_id = r._id AND mimetype = '" + StructuredName.CONTENT_ITEM_TYPE + "') AS display_name,"
                + " (SELECT _id FROM data WHERE raw_contact_id = r._id AND mimetype = '" + Photo.CONTENT_ITEM_TYPE + "') AS photo_id"
                + " FROM raw_contacts r");
        db.execSQL("CREATE VIEW data_view AS SELECT d.*, c._id AS contact_id, r.account_type AS account_type, r.account_name AS account_name,"
                + " c.display_name AS display_name, c.photo_id AS photo_id, c.starred AS starred"
                + " FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id JOIN contacts c ON c._id = r._id");
        return true;
    }

    // the table or view a URI reads, and the mimetype it is limited to
    private static String[] target(Uri uri) {
        List<String> s = uri.getPathSegments();
        String first = s.isEmpty() ? "" : s.get(0);
        if (first.equals("raw_contacts")) {
            return new String[] { "raw_view", "raw_contacts", null };
        } else if (first.equals("data") && s.size() > 1 && s.get(1).equals("phones")) {
            return new String[] { "data_view", "data", Phone.CONTENT_ITEM_TYPE };
        } else if (first.equals("data") && s.size() > 1 && s.get(1).equals("emails")) {
            return new String[] { "data_view", "data", Email.CONTENT_ITEM_TYPE };
        } else if (first.equals("data")) {
            return new String[] { "data_view", "data", null };
        } else if (first.equals("contacts") && s.size() == 3 && s.get(2).equals(ContactsContract.Contacts.Photo.CONTENT_DIRECTORY)) {
            return new String[] { "data_view", null, Photo.CONTENT_ITEM_TYPE, s.get(1) };
        } else if (first.equals("contacts")) {
            return new String[] { "contacts", null, null };
        } else if (first.equals("groups")) {
            return new String[] { "groups", "groups", null };
        }
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    // the rows of the URI's view that the selection picks, as "WHERE" text and its arguments
    private static String where(String[] target, String selection, String[] selectionArgs, List<String> args) {
        String where = selection == null || selection.trim().isEmpty() ? "1" : "(" + selection + ")";
        if (target[2] != null) {
            where = "mimetype = ? AND " + where;
            args.add(target[2]);
        }
        if (target.length > 3) {
            where = "contact_id = ? AND " + where;
            args.add(0, target[3]);
        }
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        return where;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] target = target(uri);
        List<String> args = new ArrayList<String>();
        String where = where(target, selection, selectionArgs, args);
        return db.query(target[0], projection, where, args.toArray(new String[0]), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String[] target = target(uri);
        long id = db.insert(target[1], null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    // changes go to the table's rows whose ids the view picks
    private String rowsOf(String[] target, String selection, String[] selectionArgs, List<String> args) {
        return "_id IN (SELECT _id FROM " + target[0] + " WHERE " + where(target, selection, selectionArgs, args) + ")";
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String[] target = target(uri);
        List<String> args = new ArrayList<String>();
        int count = db.update(target[1], values, rowsOf(target, selection, selectionArgs, args), args.toArray(new String[0]));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String[] target = target(uri);
        List<String> args = new ArrayList<String>();
        int count = db.delete(target[1], rowsOf(target, selection, selectionArgs, args), args.toArray(new String[0]));
        db.execSQL("DELETE FROM data WHERE raw_contact_id NOT IN (SELECT _id FROM raw_contacts)");
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // Every URI gives null here, where the phone's provider answers the MIME type of each
        // table.
        return null;
    }
}
