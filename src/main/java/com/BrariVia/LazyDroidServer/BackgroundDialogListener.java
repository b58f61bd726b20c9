package com.BrariVia.LazyDroidServer;

import android.content.DialogInterface;

/**
 * Handler for main send to background dialog.
 */
final class BackgroundDialogListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    /**
     * Instantiates a new background dialog listener.
     *
     * @param activity the activity
     */
    BackgroundDialogListener(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        // moveTaskToBack(true) sends the whole task to the background without finishing the
        // activity.
        MainActivity.instance.moveTaskToBack(true);
    }
}
