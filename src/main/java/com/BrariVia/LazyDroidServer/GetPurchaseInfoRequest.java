package com.BrariVia.LazyDroidServer;

import android.os.Bundle;
import android.os.RemoteException;

/**
 * Sends GET_PURCHASE_INFORMATION with the notification ids and a freshly generated nonce, passes
 * the reply to handleResponse and returns its REQUEST_ID.
 */
final class GetPurchaseInfoRequest extends BillingRequest {
    long nonce;
    final BillingService service;
    final String[] notifyIds;

    public GetPurchaseInfoRequest(BillingService service, int startId, String[] notifyIds) {
        super(service, startId);
        this.service = service;
        this.notifyIds = notifyIds;
    }

    @Override
    protected final void onError(RemoteException re)
    {
        super.onError(re);
        // Passes the nonce from execute to NonceGenerator.release when the remote call fails.
        NonceGenerator.release(this.nonce);
    }

    @Override
    protected final long execute() throws RemoteException
    {
        // The nonce is stored before the remote call, so onError can release this same value if
        // sendBillingRequest throws.
        this.nonce = NonceGenerator.generate();
        Bundle request = newRequest("GET_PURCHASE_INFORMATION");
        request.putLong("NONCE", this.nonce);
        request.putStringArray("NOTIFY_IDS", this.notifyIds);
        Bundle response = BillingService.marketService.sendBillingRequest(request);
        handleResponse(response);

        return response.getLong("REQUEST_ID", StateHolder.noRequestId);
    }
}
