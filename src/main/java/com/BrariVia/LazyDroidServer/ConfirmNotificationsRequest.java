package com.BrariVia.LazyDroidServer;

import android.os.Bundle;
import android.os.RemoteException;

/**
 * Sends a CONFIRM_NOTIFICATIONS billing request that carries the given notification ids. It then
 * passes the reply to handleResponse and returns its REQUEST_ID.
 */
final class ConfirmNotificationsRequest extends BillingRequest {
    final BillingService service;
    final String[] notifyIds;

    public ConfirmNotificationsRequest(BillingService service, int startId, String[] notifyIds)
    {
        super(service, startId);
        this.service = service;
        this.notifyIds = notifyIds;
    }

    @Override
    protected final long execute() throws RemoteException
    {
        Bundle request = newRequest("CONFIRM_NOTIFICATIONS");
        request.putStringArray("NOTIFY_IDS", this.notifyIds);
        Bundle response = BillingService.marketService.sendBillingRequest(request);
        handleResponse(response);

        // If the reply has no REQUEST_ID, StateHolder.noRequestId is returned instead.
        return response.getLong("REQUEST_ID", StateHolder.noRequestId);
    }

}
