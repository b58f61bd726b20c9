/*
 * Holds only the context it was built with; it reads and writes no preferences itself.
 */
package com.BrariVia.LazyDroidServer.Helpers;

import android.content.Context;

/**
 * The service's preferences, held by ServiceContext.
 */
public final class PreferencesHelper {
	final Context context;

	public PreferencesHelper(Context context) {
		this.context = context;
	}
}
