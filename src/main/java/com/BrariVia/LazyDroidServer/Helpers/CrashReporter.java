/*
 * Writes exception reports to the Android error log under one tag; nothing is stored or sent
 * anywhere else.
 */
package com.BrariVia.LazyDroidServer.Helpers;

import android.content.Context;
import android.util.Log;

/**
 * Logs error reports.
 */
public final class CrashReporter {

	public static void reportException(Context context, Exception e) {
		// Logs the exception with an empty custom message.
		reportException(context, e, "");
	}

	public static void reportException(Context context, Exception e, String custom) {
		Log.e("CRASH_REPORTER", custom, e);
	}
}
