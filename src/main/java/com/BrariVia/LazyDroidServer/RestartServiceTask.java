/*
 * Runnable that pauses through AppUtils.pause(200), then starts the service described by the
 * activity's serviceIntent.
 */
package com.BrariVia.LazyDroidServer;

import com.BrariVia.LazyDroidServer.Helpers.AppUtils;

final class RestartServiceTask implements Runnable {
    final MainActivity activity;
    
    RestartServiceTask(final MainActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        AppUtils.pause(200);
        activity.startService(activity.serviceIntent);
    }
}
