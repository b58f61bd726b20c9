/*
 * Runnable that installs bundled assets through AssetInstaller and only then sets the service's
 * ready flag, so ready means installation has finished.
 */
package com.BrariVia.LazyDroidServer;

import com.BrariVia.LazyDroidServer.Helpers.AssetInstaller;

final class CleanupTask implements Runnable {

	final ServerService service;

	CleanupTask(ServerService serviceInstance) {
		this.service=serviceInstance;
	}

	@Override
	public final void run() {
		AssetInstaller installer = new AssetInstaller(ServerService.appContext);
		installer.installAssets();

		service.ready = true;
		System.gc();

	}

}
