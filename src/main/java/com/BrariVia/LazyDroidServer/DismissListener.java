/*
 * Button listener that closes the dialog whose button was clicked, using the dialog passed to
 * onClick.
 */
package com.BrariVia.LazyDroidServer;

import android.content.DialogInterface;

final class DismissListener implements DialogInterface.OnClickListener {
	final AssetDialog dialog;
	DismissListener(AssetDialog d) {
		dialog=d;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}

}
