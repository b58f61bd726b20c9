package com.BrariVia.LazyDroidServer;

import java.util.TimerTask;

/**
 * Checks the licence again each time the timer fires.
 */
final class ScheduledCheckTask extends TimerTask {

	final ServerService service;

	ScheduledCheckTask(ServerService serverService) {
		this.service = serverService;
	}

	@Override
	public final void run() {
		// Runs on the timer thread and blocks it until the licence server has answered.
		ServerService.webServer.checkLicense();

	}

}
