package com.BrariVia.LazyDroidServer;

import android.content.DialogInterface;

/**
 * Dialog listener that cancels the dialog.
 */
final class CancelDialogListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    /**
     * Instantiates a new cancel dialog listener.
     *
     * @param activity the activity
     */
    CancelDialogListener(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        // Cancelling fires the dialog's cancel listener, which dismiss alone would not.
        dialog.cancel();
    }
}
