package com.BrariVia.LazyDroidServer;

import android.os.Bundle;
import android.os.RemoteException;

/**
 * Asks the billing service whether in-app billing is supported and broadcasts the result.
 */
final class CheckBillingSupportedRequest extends BillingRequest {

	final BillingService service;
	
	public CheckBillingSupportedRequest(BillingService service) {
		super(service,-1);
		this.service = service;
	}

	@Override
	protected final long execute() throws RemoteException {
		Bundle request = newRequest(
		"CHECK_BILLING_SUPPORTED");
		Bundle response = BillingService.marketService.sendBillingRequest(request);
		
		int responseCode = response.getInt("RESPONSE_CODE");
		// Supported only when the returned code equals RESULT_OK's ordinal, so BillingResponse's
		// order must match the service's numeric codes.
		boolean billingSupported = (responseCode == BillingResponse.RESULT_OK.ordinal());
		PurchaseDispatcher.notifyStatus(billingSupported);
		return StateHolder.noRequestId;
	}

}
