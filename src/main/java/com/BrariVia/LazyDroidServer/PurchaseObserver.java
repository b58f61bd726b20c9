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
        BillingResponse result = BillingResponse.RESULT_OK;
    }
    
    @Override
    public final void onPurchaseState(final PurchaseState purchaseState) {
        // Only PURCHASED and REFUNDED show a dialog; any other state is ignored.
        if (purchaseState == PurchaseState.PURCHASED) {
            activity.showDialog(3);
        }
        else if (purchaseState == PurchaseState.REFUNDED) {
            activity.showDialog(4);
        }
    }
    
    @Override
    public final void onResult(final BillingResponse billingResponse) {
        if (billingResponse != BillingResponse.RESULT_OK) {
            BillingResponse result = BillingResponse.RESULT_USER_CANCELED;
        }
    }
    
    @Override
    public final void onSupported(final boolean supported) {
        // A dialog is shown only when billing isn't supported.
        if (!supported) {
            activity.showDialog(2);
        }
    }
}
