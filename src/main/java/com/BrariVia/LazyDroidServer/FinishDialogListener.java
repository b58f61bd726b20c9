package com.BrariVia.LazyDroidServer;

import android.content.DialogInterface;

/**
 * Handler for main finish dialog.
 */
final class FinishDialogListener implements DialogInterface.OnClickListener {
    
    /**
     * Instantiates a new finish dialog listener.
     *
     * @param activity the activity
     */
    FinishDialogListener(final MainActivity activity) {
        this.activity = activity;
    }
    
    /** The activity. */
    final MainActivity activity;
    
    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        // This finishes the static instance, not the activity passed to the constructor.
        MainActivity.instance.finish();
    }
}
