package com.BrariVia.LazyDroidServer;

import android.os.Bundle;
import android.os.RemoteException;

/**
 * Sends RESTORE_TRANSACTIONS with a freshly generated nonce and returns the reply's REQUEST_ID. On
 * a response, PurchaseDispatcher.notifyReady is called, and on failure the nonce goes to
 * NonceGenerator.release.
 */
final class RestoreTransactionsRequest extends BillingRequest {
    long nonce;
    final BillingService service;

    public RestoreTransactionsRequest(BillingService service)
    {
        super(service, -1);
        this.service = service;
    }

    @Override
    protected final void onError(RemoteException re)
    {
        super.onError(re);
        NonceGenerator.release(this.nonce);
    }

    @Override
    protected final void onResponse(BillingResponse br)
    {
        PurchaseDispatcher.notifyReady();
    }

    @Override
    protected final long execute() throws RemoteException
    {
        // Set before the remote call, so onError releases the same nonce that this request sent.
        this.nonce = NonceGenerator.generate();
        Bundle request = newRequest("RESTORE_TRANSACTIONS");
        request.putLong("NONCE", this.nonce);
        Bundle response = BillingService.marketService.sendBillingRequest(request);
        handleResponse(response);

        return response.getLong("REQUEST_ID", StateHolder.noRequestId);
    }

}
