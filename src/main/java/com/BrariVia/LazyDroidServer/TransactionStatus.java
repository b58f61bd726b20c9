/*
 * Plain holder for one purchase's order id, purchase state and completion flag, as AppSettings
 * saves and loads them.
 */
package com.BrariVia.LazyDroidServer;

public final class TransactionStatus {
	public String orderId;
	public String purchaseState;
	public boolean transactionComplete;

	public TransactionStatus(String orderId, String purchaseState,
			boolean transactionComplete) {
		this.orderId = orderId;
		// purchaseState must not be null, since calling toString on it would throw.
		this.purchaseState = purchaseState.toString();
		this.transactionComplete = transactionComplete;
	}
}
