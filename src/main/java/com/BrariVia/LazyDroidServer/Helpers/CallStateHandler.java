/*
 * Tears down call-state listening on the listener thread. It unregisters the owner's listener,
 * clears the owner's listener and handler fields, and quits that thread's looper so the thread can
 * end.
 */
package com.BrariVia.LazyDroidServer.Helpers;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.PhoneStateListener;

/**
 * On the listener thread: stops listening for the call state and ends the thread's looper.
 */
final class CallStateHandler extends Handler {
	final ContactsHandler owner;

	CallStateHandler(ContactsHandler owner) {
		this.owner = owner;
	}

	@Override
	public final void handleMessage(Message msg) {
		owner.telephonyManager.listen(owner.phoneListener, PhoneStateListener.LISTEN_NONE);
		owner.phoneListener = null;
		owner.handler = null;
		// myLooper is the looper of the thread handling this message, so the handler must belong
		// to the listener thread.
		Looper.myLooper().quit();
	}
}
