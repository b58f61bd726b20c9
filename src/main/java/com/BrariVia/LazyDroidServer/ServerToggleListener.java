/*
 * Turns the server on or off when a view is clicked. activity.serverOn picks connectToServer or
 * disconnectFromServer. activity.busy acts as a guard, so clicks during a transition are ignored.
 * This listener sets busy and the status text before each call, but never clears busy itself.
 */
package com.BrariVia.LazyDroidServer;

import android.view.View;

final class ServerToggleListener implements View.OnClickListener
{
    final MainActivity activity;

    ServerToggleListener(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view)
    {
        // If is off we turn it on
        if (activity.serverOn == false)
        {
            // While busy is true, the click does nothing, so connectToServer cannot run twice
            // concurrently from this listener.
            if (!activity.busy)
            {
                activity.busy = true;
                activity.statusText.setText("Server Status: Turning On");
                activity.connectToServer();
            }
        }
        // We turn it off
        else
        {
            if (!activity.busy)
            {
                activity.busy = true;
                activity.statusText.setText("Server Status: Turning Off");
                activity.disconnectFromServer();
            }
        }
    }
}
