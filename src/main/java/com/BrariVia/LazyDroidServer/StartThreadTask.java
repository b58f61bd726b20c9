/*
 * Timer task that starts a new thread on each firing to run LooperRunnable, so the peer's
 * updateAddress runs off the timer thread.
 */
package com.BrariVia.LazyDroidServer;

import java.util.TimerTask;

final class StartThreadTask extends TimerTask {
	
	final ServerService peer;
	final ServerService service;

	public StartThreadTask(ServerService service, ServerService peer) {
		this.service=service;
		this.peer=peer;
	}

	@Override
	public final void run() {
		new Thread(new LooperRunnable(this)).start();
	}
}
