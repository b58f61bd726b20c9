/*
 * Handler created on the server loop thread; any message it handles clears running, which
 * ServerLoop checks before each accept.
 */
package com.BrariVia.LazyDroidServer;

import android.os.Handler;
import android.os.Message;

final class StopHandler extends Handler {

	final HttpServer server;
	
	StopHandler(HttpServer serverInstance) {
		server=serverInstance;
	}
	
	@Override
	public final void handleMessage(Message msg) {
		server.running=false;
	}

}
