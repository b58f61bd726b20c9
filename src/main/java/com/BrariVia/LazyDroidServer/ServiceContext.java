/*
 * Bundles the service's Context with a new SessionManager and a PreferencesHelper built from that
 * same Context, so they can be passed around as one object.
 */
package com.BrariVia.LazyDroidServer;

import android.content.Context;

import com.BrariVia.LazyDroidServer.Helpers.PreferencesHelper;
import com.BrariVia.LazyDroidServer.Helpers.SessionManager;

public final class ServiceContext {

	// Active information & utilities
	public Context context;
	public SessionManager sessionManager;
	public PreferencesHelper preferences;

	public ServiceContext(Context serviceContext) {
		context=serviceContext;

		sessionManager = new SessionManager();
		preferences = new PreferencesHelper(context);
	};
}
