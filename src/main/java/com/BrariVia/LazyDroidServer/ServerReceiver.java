/*
 * Broadcast receiver bound to one ServerService; it asks the service to refresh its address when a
 * broadcast carries the status action.
 */
package com.BrariVia.LazyDroidServer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Refreshes the service address on broadcasts.
 */
final class ServerReceiver extends BroadcastReceiver {

	/**
	 * Set at construction; the receiver never switches to another service.
	 */
	final ServerService service;

	ServerReceiver(ServerService serviceInstance) {
		service = serviceInstance;
	}

	@Override
	public final void onReceive(Context context, Intent intent)
	{
		// Expects an "action" extra. Only "status", in any case, triggers the refresh.
		String action = intent.getStringExtra("action");
		if (action.equalsIgnoreCase("status"))
			service.updateAddress();
	}
}
