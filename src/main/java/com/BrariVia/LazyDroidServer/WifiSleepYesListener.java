/*
 * Dialog button handler that writes the Wi-Fi sleep policy into the system settings when pressed.
 */
package com.BrariVia.LazyDroidServer;

import android.content.DialogInterface;
import android.provider.Settings;

/**
 * Yes of the Wi-Fi sleep policy prompt: sets the policy to "Never".
 */
final class WifiSleepYesListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    WifiSleepYesListener(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        // Writing system settings needs the app to hold the permission for it. The dialog and the
        // button index are ignored.
        Settings.System.putInt(activity.getContentResolver(), Settings.System.WIFI_SLEEP_POLICY, Settings.System.WIFI_SLEEP_POLICY_NEVER);
    }
}
