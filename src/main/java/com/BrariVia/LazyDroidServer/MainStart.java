/*
 * Shows a progress dialog, runs the license check between short pauses, removes the dialog, starts
 * MainActivity and finishes, so this screen leaves the back stack.
 */
package com.BrariVia.LazyDroidServer;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.BrariVia.LazyDroidServer.Helpers.AppUtils;

public class MainStart extends Activity {
	Context context;
	/**
	 * Pause in milliseconds before the check, after it, and after the dialog is removed.
	 */
	private final long delayMs = 300;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		context = this;
		
		showDialog(0);
		
		AppUtils.pause(delayMs);
		
		LicenseChecker licenseChecker = new LicenseChecker(context);
		
		licenseChecker.checkLicense();		
		
		AppUtils.pause(delayMs);
		
		removeDialog(0);
		
		AppUtils.pause(delayMs);
		
		Intent intent = new Intent(getBaseContext(), MainActivity.class);			
		
		startActivity(intent);
		
		finish();
		
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		
		return ProgressDialog.show(context, "License", "Checking in progress...", true, false);
		
	}
	
}
