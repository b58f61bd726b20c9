/*
 * Boot receiver that loads the saved settings and, when start-at-boot is enabled and the broadcast
 * is boot completed, starts the server service by its action name.
 */
package com.BrariVia.LazyDroidServer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class StartAtBootServiceReceiver extends BroadcastReceiver
{
    private final String autostartTag = "LAZYDROID_AUTOSTARTER";
    
    @Override
	public void onReceive(Context context, Intent intent)
	{
    	// Settings are loaded first because the check below reads the static AppSettings flags.
    	AppSettings.loadSettings(context);
    	
		if (AppSettings.startAtBoot && intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED))
		{
			// Start LazyDroid service automatically
			Intent startServiceIntent = new Intent();
			startServiceIntent.setAction("com.BrariVia.LazyDroidServer.ServerService");
			context.startService(startServiceIntent);
		}
	}
}
