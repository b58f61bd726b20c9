/*
 * Tracks the newest received SMS for SmsObserver. The constructor opens a newest-first cursor of
 * received messages' ids and dates, records the top id in lastSmsId (-1 when there are none), and
 * registers the observer on a conversations cursor. The observer then requeries smsCursor and
 * rewrites the dates of messages newer than lastSmsId.
 */
package com.BrariVia.LazyDroidServer;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public final class SmsMonitor {
	Context context;

	private Cursor conversationCursor;
	private Uri conversationsUri = Uri.parse("content://sms/conversations");

	Cursor smsCursor;
	Uri smsUri = Uri.parse("content://sms");

	private SmsObserver observer = new SmsObserver(this);
	public long lastSmsId = 0;

	public SmsMonitor(Context ctx) {
		context = ctx;
		String[] smsProjection = { "_id", "date" };
		// Selects type 1, received messages, sorted by descending _id so the first row is the
		// newest.
		smsCursor = context.getContentResolver().query(smsUri, smsProjection,
				"type = ?", new String[] { "1" }, "_id DESC");

		conversationCursor = context.getContentResolver().query(
				conversationsUri, null, null, null, null);
		conversationCursor.registerContentObserver(observer);

		lastSmsId = -1;

		if (smsCursor.getCount() > 0) {
			smsCursor.moveToFirst();
			lastSmsId = smsCursor.getLong(smsCursor.getColumnIndexOrThrow("_id"));
		}
	}

	public final void close() {
		// Locks the observer, whose onChange is synchronized, so no change handling runs while the
		// cursors are being closed.
		synchronized (observer) {
			conversationCursor.unregisterContentObserver(observer);
			conversationCursor.close();
			smsCursor.close();
		}
	}

}
