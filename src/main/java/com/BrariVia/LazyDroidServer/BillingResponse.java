/*
 * Lists billing result codes in ordinal order; fromIndex maps an integer code to its constant,
 * giving RESULT_ERROR for anything outside 0 to 6.
 */
package com.BrariVia.LazyDroidServer;

public enum BillingResponse {
	RESULT_OK,
	RESULT_USER_CANCELED,
	RESULT_SERVICE_UNAVAILABLE,
	RESULT_BILLING_UNAVAILABLE,
	RESULT_ITEM_UNAVAILABLE,
	RESULT_DEVELOPER_ERROR,
	RESULT_ERROR;

	public static BillingResponse fromIndex(int index) {
		BillingResponse[] values = values();
		if (index >= 0 && index < values.length) {
			return values[index];
		} else {
			return RESULT_ERROR;
		}
	};
}
