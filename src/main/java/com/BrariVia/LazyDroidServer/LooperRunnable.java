/*
 * Prepares a Looper on the new thread started by StartThreadTask, then runs the peer service's
 * updateAddress there.
 */
package com.BrariVia.LazyDroidServer;

import android.os.Looper;

final class LooperRunnable implements Runnable {

	final StartThreadTask task;

	LooperRunnable(StartThreadTask startThreadTask) {
		task=startThreadTask;
	}

	@Override
	public final void run() {
		Looper.prepare();
		task.peer.updateAddress();
	}
}
