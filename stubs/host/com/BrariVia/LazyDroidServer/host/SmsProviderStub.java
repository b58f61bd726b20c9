// Stand-in for the phone's SMS store (stubs/, see README): a ContentProvider on SQLite for
// authority "sms". As the phone's store does, it puts the caller's selection inside "WHERE (" and ")".
package com.BrariVia.LazyDroidServer.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class SmsProviderStub extends ContentProvider {
    static final Uri SMS = Uri.parse("content://sms");
    static final List<String> FOLDERS = Arrays.asList("", "inbox", "sent", "draft", "outbox", "failed", "queued");

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // The database lives in memory, so every message is lost when the process ends, unlike the
        // phone's store, which keeps them on disk.
        db = SQLiteDatabase.create(null);
        // Only a few of the real sms columns exist here, so a projection or selection naming
        // another column, such as seen or person, fails.
        db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT,"
                + " date INTEGER, read INTEGER DEFAULT 0, type INTEGER DEFAULT 1, status INTEGER DEFAULT -1,"
                + " body TEXT, subject TEXT)");
        return true;
    }

    // the conditions that the URI puts before the caller's selection, with their arguments
    private static String uriWhere(Uri uri, List<String> args) {
        StringBuilder where = new StringBuilder("1");
        List<String> segments = uri.getPathSegments();
        for (int i = 0; i < segments.size(); i++) {
            String segment = segments.get(i);
            if (segment.equals("conversations")) {
                if (i + 1 < segments.size()) {
                    where.append(" AND thread_id = ?");
                    args.add(segments.get(++i));
                }
            } else if (FOLDERS.contains(segment)) {
                where.append(" AND type = ?");
                args.add(String.valueOf(FOLDERS.indexOf(segment)));
            } else {
                where.append(" AND _id = ?");
                args.add(segment);
            }
        }
        return where.toString();
    }

    private static String[] join(List<String> args, String[] more) {
        if (more != null) {
            args.addAll(Arrays.asList(more));
        }
        return args.toArray(new String[0]);
    }

    private static String inside(String selection) {
        return selection == null || selection.trim().isEmpty() ? "1" : selection;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> args = new ArrayList<String>();
        String sql = "SELECT " + (projection == null ? "*" : String.join(", ", projection)) + " FROM sms WHERE "
                + uriWhere(uri, args) + " AND (" + inside(selection) + ") ORDER BY " + (sortOrder == null ? "date DESC" : sortOrder);
        Cursor cursor = db.rawQuery(sql, join(args, selectionArgs));
        cursor.setNotificationUri(getContext().getContentResolver(), SMS);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        List<String> segments = uri.getPathSegments();
        if (!segments.isEmpty() && FOLDERS.contains(segments.get(0))) {
            row.put("type", FOLDERS.indexOf(segments.get(0)));
        }
        if (!row.containsKey("date")) {
            row.put("date", System.currentTimeMillis());
        }
        if (row.getAsString("thread_id") == null) {
            row.put("thread_id", threadOf(row.getAsString("address")));
        }
        long id = db.insert("sms", null, row);
        getContext().getContentResolver().notifyChange(SMS, null);
        return ContentUris.withAppendedId(SMS, id);
    }

    // the thread of the address, or a new one
    private long threadOf(String address) {
        // Finds a thread only by exact address text, unlike Android's provider, which goes through
        // its canonical address table.
        Cursor cursor = db.rawQuery("SELECT thread_id FROM sms WHERE address = ? UNION ALL SELECT IFNULL(MAX(thread_id), 0) + 1 FROM sms",
                new String[] { address == null ? "" : address });
        try {
            cursor.moveToFirst();
            return cursor.getLong(0);
        } finally {
            cursor.close();
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<String> args = new ArrayList<String>();
        int count = db.update("sms", values, uriWhere(uri, args) + " AND (" + inside(selection) + ")", join(args, selectionArgs));
        getContext().getContentResolver().notifyChange(SMS, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        List<String> args = new ArrayList<String>();
        int count = db.delete("sms", uriWhere(uri, args) + " AND (" + inside(selection) + ")", join(args, selectionArgs));
        getContext().getContentResolver().notifyChange(SMS, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // Gives the same type for every URI, unlike Android's SMS provider, which tells a list of
        // messages from a single message.
        return "vnd.android-dir/mms-sms";
    }
}
