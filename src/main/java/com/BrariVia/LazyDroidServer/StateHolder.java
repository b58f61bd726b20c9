/*
 * Holds noRequestId, a shared static value that starts at -1.
 */
package com.BrariVia.LazyDroidServer;

public final class StateHolder {
	public static long noRequestId = -1;
}
