/*
 * Dialog button listener that dismisses the clicked dialog; SaveSettingsListener uses it for the
 * Ok button of its invalid-port alert.
 */
package com.BrariVia.LazyDroidServer;

import android.content.DialogInterface;

final class DismissClickListener implements DialogInterface.OnClickListener {
	final SettingsDialog dialog;

	DismissClickListener(SettingsDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
