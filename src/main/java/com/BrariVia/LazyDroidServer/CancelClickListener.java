/*
 * Dialog button listener that cancels whichever dialog was clicked; SettingsDialog attaches it to
 * its Cancel button.
 */
package com.BrariVia.LazyDroidServer;

import android.content.DialogInterface;

final class CancelClickListener implements DialogInterface.OnClickListener {
	final SettingsDialog dialog;

	CancelClickListener(SettingsDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}
}
