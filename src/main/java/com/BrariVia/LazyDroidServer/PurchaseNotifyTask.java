/*
 * Runnable that carries one purchase event and, when run, hands its purchase state to the target
 * observer's onPurchaseState on whatever thread executes it.
 */
package com.BrariVia.LazyDroidServer;

final class PurchaseNotifyTask implements Runnable {
    final BillingObserver target;
    
    private final long purchaseTime;
    private final String itemId;
    private final PurchaseState purchaseState;
    private final int quantity;
    private final String orderId;
    
    PurchaseNotifyTask(final BillingObserver target, final PurchaseState purchaseState, final String itemId, final long purchaseTime, final String orderId) {
        this.target = target;
        this.purchaseState = purchaseState;
        this.itemId = itemId;
        // Quantity is fixed at one; the constructor takes no quantity argument.
        this.quantity = 1;
        this.purchaseTime = purchaseTime;
        this.orderId = orderId;
    }
    
    @Override
    public final void run() {
        this.target.onPurchaseState(this.purchaseState);
    }


}
