package com.BrariVia.LazyDroidServer;

import java.util.TimerTask;

/**
 * Stops the web server each time the timer fires.
 */
final class ScheduledCheckTask extends TimerTask {

	final ServerService service;

	ScheduledCheckTask(ServerService serverService) {
		this.service = serverService;
	}

	@Override
	public final void run() {
		// Runs on the timer thread and blocks it until the server thread has joined.
		ServerService.webServer.stop();

	}

}
