/*
 * Job that PurchaseDispatcher.startPurchaseTask runs on a new thread; it records the order's
 * state, rechecks the license and then reports the completed purchase to the dispatcher's current
 * listener.
 */
package com.BrariVia.LazyDroidServer;

import android.content.Context;

final class PurchaseTask implements Runnable {
    private final Context context;
    private final String productId;
    private final PurchaseState purchaseState;
    private final String itemId;
    private final long purchaseTime;
    private final String orderId;
    
    PurchaseTask(final Context context, final String productId, final PurchaseState purchaseState, final String itemId, final long purchaseTime, final String orderId) {
        this.context = context;
        this.productId = productId;
        this.purchaseState = purchaseState;
        this.itemId = itemId;
        this.purchaseTime = purchaseTime;
        this.orderId = orderId;
    }
    
    @Override
    public final void run() {
        // The transaction state is saved first, under the order's id, then the license is rechecked.
        AppSettings.saveTransactionState(this.context, new TransactionStatus(this.orderId, this.purchaseState.toString(), false));
        // The static checker is set in ServerService.onStartCommand and nulled in onDestroy, so
        // the recheck is skipped while the service isn't running.
        if (ServerService.webServer != null) {
            ServerService.webServer.checkLicense();
        }
        // Locking the dispatcher class matches setListener and clearListener, so the listener
        // can't change between the null check and the call.
        synchronized (PurchaseDispatcher.class) {
            if (PurchaseDispatcher.listener != null) {
                PurchaseDispatcher.listener.onPurchaseCompleted(this.purchaseState, this.itemId, this.purchaseTime, this.orderId);
            }
        }
    }
}
