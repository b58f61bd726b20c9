package com.BrariVia.LazyDroidServer;

	public enum PurchaseState {

		PURCHASED,
		CANCELED,
		REFUNDED;

		/**
		 * Converts ordinal to PurchaseState.
		 * 
		 * @param ordinal
		 *            The ordinal.
		 * @return The purchase state, or CANCELED if the ordinal is out of
		 *         range.
		 */
		public static PurchaseState fromIndex(int ordinal) {
			PurchaseState[] values = values();
			if (ordinal >= 0 && ordinal < values.length) {
				return values[ordinal];
			} else {
				return CANCELED;
			}
		}
	}
