package com.BrariVia.LazyDroidServer;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Dispatch calls to the MainActivity listener.
 */
public class PurchaseDispatcher {
    
    /** The listener. */
    static BillingObserver listener;
    
    /**
     * Clear the listener for incoming calls.
     */
    public synchronized static void clearListener() {
        // Synchronized on the class, the same lock PurchaseTask holds while calling the listener.
        PurchaseDispatcher.listener = null;
    }
    
    /**
     * Forward an event intent.
     *
     * @param pendingIntent the pending intent
     * @param intent the calling intent
     */
    public static void forwardIntent(final PendingIntent pendingIntent, final Intent intent) {
        // Between clearListener and the next setListener the listener is null, and events arriving
        // then are dropped.
        if (PurchaseDispatcher.listener != null) {
            PurchaseDispatcher.listener.onIntent(pendingIntent, intent);
        }
    }
    
    /**
     * Start a purchase thread, saving relative transaction.
     *
     * @param context the application Context
     * @param purchaseState the purchase state
     * @param itemId the item id
     * @param productId the product id
     * @param purchaseTime the purchase time
     * @param orderId the order id
     */
    public static void startPurchaseTask(final Context context, final PurchaseState purchaseState, final String itemId, final String productId, final long purchaseTime, final String orderId) {
        (new Thread(new PurchaseTask(context, productId, purchaseState, itemId, purchaseTime, orderId))).start();
    }
    
    /**
     * Sets the new listener for incoming calls.
     *
     * @param inListener the new event listener
     */
    public synchronized static void setListener(final BillingObserver inListener) {
        // Because PurchaseTask holds this lock during its callback, the listener can't be swapped
        // in the middle of a call. The notify methods read it without the lock.
        listener = inListener;
    }
    
    /**
     * Forward an event result.
     *
     * @param result the result
     */
    public static void notifyResult(final BillingResponse result) {
        if (listener != null) {
            listener.onResult(result);
        }
    }
    
    /**
     * Forward a status change to the listener.
     *
     * @param status the new status
     */
    public static void notifyStatus(final boolean status) {
        if (PurchaseDispatcher.listener != null) {
            PurchaseDispatcher.listener.onSupported(status);
        }
    }
    
    /**
     * Forward a ready event to the listener.
     */
    public static void notifyReady() {
        if (PurchaseDispatcher.listener != null) {
            PurchaseDispatcher.listener.onReady();
        }
    }
}
