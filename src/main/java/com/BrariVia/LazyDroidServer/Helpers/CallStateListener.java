/*
 * Copies every call-state change, the state and the caller's number, into fields of the owning
 * ContactsHandler; it keeps no state of its own.
 */
package com.BrariVia.LazyDroidServer.Helpers;

import android.telephony.PhoneStateListener;

/**
 * Records the call state and the caller's number for ContactsHandler.
 */
final class CallStateListener extends PhoneStateListener {
	final ContactsHandler owner;

	CallStateListener(ContactsHandler owner) {
		this.owner = owner;
	}

	@Override
	public final void onCallStateChanged(int state, String incomingNumber) {
		owner.phoneState = state;
		owner.callNumber = incomingNumber;
	}
}
