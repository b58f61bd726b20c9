/*
 * Receives billing events for one activity and turns the two that need the UI into actions on it.
 * onIntent launches the market's purchase page from the activity. onPurchaseCompleted moves a
 * purchase result off the purchase thread onto the activity's handler as a PurchaseNotifyTask.
 * Subclasses supply the four abstract callbacks.
 */
package com.BrariVia.LazyDroidServer;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

/**
 * Receives the billing events for the activity; PurchaseDispatcher calls it.
 */
abstract class BillingObserver {
    final Activity activity;
    final Handler handler;

    BillingObserver(final Activity activity, final Handler handler) {
        this.activity = activity;
        this.handler = handler;
    }

    public abstract void onReady();

    public abstract void onPurchaseState(PurchaseState purchaseState);

    public abstract void onResult(BillingResponse billingResponse);

    public abstract void onSupported(boolean supported);

    /** Opens the market's purchase page. */
    final void onIntent(final PendingIntent pendingIntent, final Intent intent) {
        try {
            // The three zeros are flagsMask, flagsValues and extraFlags, so the intent's own flags
            // go through unchanged. A failure to launch is only logged, and the caller gets no
            // signal that the page did not open.
            activity.startIntentSender(pendingIntent.getIntentSender(), intent, 0, 0, 0);
        } catch (final Exception e) {
            Log.e("BillingService", "Can't start the purchase page", e);
        }
    }

    /** Called on the purchase thread: the activity hears of it on its handler. */
    final void onPurchaseCompleted(final PurchaseState purchaseState, final String itemId, final long purchaseTime, final String orderId) {
        // Posting runs the observer's callback on the handler's thread; the task gets this
        // observer plus all four values.
        handler.post(new PurchaseNotifyTask(this, purchaseState, itemId, purchaseTime, orderId));
    }
}
