package com.BrariVia.LazyDroidServer;

import android.content.ContentValues;
import android.database.ContentObserver;

import java.util.Date;

/**
 * Rewrites the stored date of newly received SMS rows when that date is too far ahead of the
 * device clock.
 */
final class SmsObserver extends ContentObserver {

	final SmsMonitor monitor;

	public SmsObserver(SmsMonitor smsMonitor) {
		// With no Handler, onChange is not posted to any Looper.
		super(null);
		this.monitor=smsMonitor;
	}

	// Synchronized with SmsMonitor.close: notifications come on binder threads, one at a time here,
	// and none after the cursors are closed.
	@Override
	public final synchronized void onChange(boolean selfChange) {
		super.onChange(selfChange);
		if (!selfChange && !monitor.smsCursor.isClosed()) {
			monitor.smsCursor.requery();

			if (monitor.smsCursor.getCount() > 0) {

				monitor.smsCursor.moveToFirst();
				long currentLastSmsId = monitor.smsCursor.getLong(monitor.smsCursor
						.getColumnIndexOrThrow("_id"));
				long oldLastSmsId = monitor.lastSmsId;
				// Updated before the walk, so the change notification caused by the update below
				// finds nothing newer and rewrites no row again.
				monitor.lastSmsId = currentLastSmsId;

				// Walks newest to oldest. Example: old id 40, cursor ids 43, 42, 41, 40 updates
				// rows 43, 42 and 41.
				do {
					// SMS is sorted, if we see an already processed sms we
					// return
					if (currentLastSmsId <= oldLastSmsId) {
						break;
					}

					long date = monitor.smsCursor
							.getLong(monitor.smsCursor.getColumnIndexOrThrow("date"));

					// Only dates more than 5000 ms in the future are clamped to now. For example,
					// now+8000 becomes now, while now+3000 is left as is.
					if (date - new Date().getTime() > 5000) {
						date = new Date().getTime();
					}

					ContentValues vals = new ContentValues();
					vals.put("date", date);
					monitor.context.getContentResolver().update(monitor.smsUri, vals,"_id = "+ currentLastSmsId, null);

					if (monitor.smsCursor.isLast()) {
						break;
					}

					monitor.smsCursor.moveToNext();
					currentLastSmsId = monitor.smsCursor.getLong(monitor.smsCursor
							.getColumnIndexOrThrow("_id"));

				} while (currentLastSmsId > oldLastSmsId);
			} else {
				// An empty inbox resets tracking so the next message of any id is treated as new.
				monitor.lastSmsId = -1;
			}
		}
	}

}
