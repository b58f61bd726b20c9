/*
 * Runnable that hands its thread to ContactsHandler.listenForCalls for the given owner, so that
 * method runs off the caller's thread.
 */
package com.BrariVia.LazyDroidServer.Helpers;

/**
 * Body of the thread that listens for the call state.
 */
final class ListenerThread implements Runnable {
	final ContactsHandler owner;

	ListenerThread(ContactsHandler owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		ContactsHandler.listenForCalls(owner);
	}
}
