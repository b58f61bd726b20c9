package com.BrariVia.LazyDroidServer;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

/**
 * Starts a purchase of itemId with an optional developer payload. The reply's PURCHASE_INTENT is
 * forwarded to PurchaseDispatcher, and the final result reaches PurchaseDispatcher.notifyResult
 * through onResponse.
 */
final class RequestPurchaseRequest extends BillingRequest {
    final BillingService service;
    public final String developerPayload;
    public final String itemId;

    public RequestPurchaseRequest(BillingService service, String itemId, String developerPayload)
    {
        // Always passes -1 as the start id.
        super(service, -1);
        this.service = service;
        this.itemId = itemId;
        this.developerPayload = developerPayload;
    }

    @Override
    protected final void onResponse(BillingResponse br)
    {
        PurchaseDispatcher.notifyResult(br);
    }

    @Override
    protected final long execute() throws RemoteException
    {
        Bundle request = newRequest("REQUEST_PURCHASE");
        request.putString("ITEM_ID", this.itemId);
        // The payload key is left out entirely when no payload was given.
        if (this.developerPayload != null)
            request.putString("DEVELOPER_PAYLOAD", this.developerPayload);
        Bundle response = BillingService.marketService.sendBillingRequest(request);
        PendingIntent purchaseIntent = response.getParcelable("PURCHASE_INTENT");
        // Without a purchase intent nothing is forwarded, and noRequestId is returned in place of
        // a request id.
        if (purchaseIntent == null) {
            Log.d("BillingService", "Error with requestPurchase");
            return StateHolder.noRequestId;
        }
        // The intent is forwarded together with a new, empty Intent.
        PurchaseDispatcher.forwardIntent(purchaseIntent, new Intent());
        return response.getLong("REQUEST_ID", StateHolder.noRequestId);
    }
}
