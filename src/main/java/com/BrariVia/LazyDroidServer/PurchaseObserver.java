/*
 * Billing observer tied to the main activity that turns billing callbacks into dialogs: a
 * purchased state opens the full-mode dialog, a refunded one the demo-mode dialog, and unsupported
 * billing its own dialog, while ready and result events do nothing.
 */
package com.BrariVia.LazyDroidServer;

import android.os.Handler;

final class PurchaseObserver extends BillingObserver {
    final MainActivity activity;
    
    public PurchaseObserver(final MainActivity activity, final Handler handler) {
        super(activity, handler);
        this.activity = activity;
    }
    
    @Override
    public final void onReady() {
    }
    
    @Override
    public final void onPurchaseState(final PurchaseState purchaseState) {
        // Any state other than these two shows nothing.
        if (purchaseState == PurchaseState.PURCHASED) {
            activity.showDialog(MainActivity.DIALOG_FULL_MODE);
        }
        else if (purchaseState == PurchaseState.REFUNDED) {
            activity.showDialog(MainActivity.DIALOG_DEMO_MODE);
        }
    }
    
    @Override
    public final void onResult(final BillingResponse billingResponse) {
    }
    
    @Override
    public final void onSupported(final boolean supported) {
        // Only a false status shows a dialog; true is ignored.
        if (!supported) {
            activity.showDialog(MainActivity.DIALOG_BILLING_NOT_SUPPORTED_ID);
        }
    }
}
