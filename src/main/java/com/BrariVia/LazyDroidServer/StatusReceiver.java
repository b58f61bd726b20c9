package com.BrariVia.LazyDroidServer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receive updates from the service about the status of the web server.
 * It's in charge of updating the interface with the current IP address.
 */
final class StatusReceiver extends BroadcastReceiver {

    /**
     * Instantiates a new status receiver.
     *
     * @param activity the current activity
     */
    StatusReceiver(final MainActivity activity) {
        this.activity = activity;
    }

    /** The current activity. */
    final MainActivity activity;

    @Override
    public final void onReceive(final Context context, final Intent intent) {
        // The loading dialog is dismissed for any broadcast, whatever its action.
        activity.dismissLoading();
        final String action = intent.getStringExtra("action");
        // Only TURN_ON and TURN_OFF change the display; any other action only dismisses loading
        // and clears busy.
        if (action.equalsIgnoreCase("TURN_ON")) {
            final String address = intent.getStringExtra("address");
            activity.statusText.setText("Server Status: On");
            activity.addressText.setText(address);
            activity.powerButton.setBackgroundResource(R.drawable.turnoff);
            activity.serverOn = true;
        } else if (action.equalsIgnoreCase("TURN_OFF")) {
            final String message = intent.getStringExtra("message");
            activity.powerButton.setBackgroundResource(R.drawable.turnon);
            activity.statusText.setText("Server Status: Off");
            activity.addressText.setText(message);
            activity.serverOn = false;
        }
        // busy is cleared on every broadcast, so the UI accepts input again.
        activity.busy = false;
    }
}
