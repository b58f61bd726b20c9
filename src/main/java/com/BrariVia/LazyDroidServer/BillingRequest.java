/*
 * Base for one call to the market's billing service. runRequest either executes it now or hands it
 * to BillingService.queue, which binds the market and replays it from onServiceConnected. A
 * request whose execute returns an id of 0 or more is kept in the owner's sentRequests, so the
 * later response-code broadcast can be routed back to its onResponse.
 */
package com.BrariVia.LazyDroidServer;

import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

/**
 * A request to the market's billing service. It runs at once while the market is bound, or
 * waits in BillingService until the binding is made.
 */
abstract class BillingRequest {
    final BillingService owner;

    BillingRequest(final BillingService service, final int startId) {
        this.owner = service;
    }

    /** Sends the request; returns the market's request id, or StateHolder.noRequestId when none. */
    protected abstract long execute() throws RemoteException;

    /** Runs the request now, or once the market is bound; false when the market can't be bound. */
    final boolean runRequest() {
        // With no binding yet, queue binds the market if needed, and this request runs again when
        // the connection comes up.
        if (BillingService.marketService == null) {
            return owner.queue(this);
        }
        try {
            final long requestId = execute();
            // Negative ids are not tracked, so such a request never receives onResponse.
            if (requestId >= 0) {
                owner.sentRequests.put(requestId, this);
            }
            return true;
        } catch (final RemoteException e) {
            onError(e);
            return false;
        }
    }

    protected void onError(final RemoteException re) {
        Log.w("BillingService", "Remote billing service crashed", re);
        // Clearing the shared binding makes the next runRequest go through queue again.
        BillingService.marketService = null;
    }

    protected void onResponse(final BillingResponse br) {
    }

    protected final Bundle newRequest(final String method) {
        final Bundle request = new Bundle();
        request.putString("BILLING_REQUEST", method);
        // Every request bundle carries the method name, API version 1 and this app's package name.
        request.putInt("API_VERSION", 1);
        request.putString("PACKAGE_NAME", owner.context.getPackageName());
        return request;
    }

    protected final void handleResponse(final Bundle response) {
        // Only logs the response code; the bundle's other fields are left unread.
        Log.d("BillingService", getClass().getSimpleName() + " received "
                + BillingResponse.fromIndex(response.getInt("RESPONSE_CODE")));
    }
}
