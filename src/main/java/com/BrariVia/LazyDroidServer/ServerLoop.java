/*
 * Accept loop for HttpServer, run on its own thread. It prepares a Looper, creates the StopHandler
 * and opens the listening socket, then starts one ClientSession per accepted connection until
 * running turns false or the socket fails.
 */
package com.BrariVia.LazyDroidServer;

import android.os.Looper;
import android.os.Process;
import android.util.Log;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

final class ServerLoop implements Runnable {

	final HttpServer server;

	ServerLoop(HttpServer s) {
		server=s;
	}

	@Override
	public final void run() {

		Process.setThreadPriority(Process.THREAD_PRIORITY_FOREGROUND);

		// Gives this thread a Looper so that StopHandler, created next, can be bound to it.
		Looper.prepare();

		try {
			server.handler = new StopHandler(server);
			server.serverSocket = new ServerSocket(server.port, server.backlog);
			// running starts out true only if the socket is bound.
			server.running = server.serverSocket.isBound();
			
			Log.d("CLIENT_HTTP","Server Listening on: " + HttpServer.getLocalIpAddress()+":"+server.port);

			while (server.running) {
				// Polls every 50 ms while more than maxConnections are open; with the default of
				// 20, accepting resumes once 20 or fewer remain.
				while (AppSettings.openConnections > AppSettings.maxConnections) {
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					Log.d("CLIENT_HTTP", "Waiting ... Opened connections: "
					+ AppSettings.openConnections);
				}
				Socket socket = server.serverSocket.accept();
				socket.setReceiveBufferSize(8192);
				socket.setTrafficClass(100);
				// The arguments are relative weights for connection time, latency and bandwidth,
				// so bandwidth is favoured.
				socket.setPerformancePreferences(0, 0, 10240);
				// Reads on a client socket time out after 30 seconds.
				socket.setSoTimeout(30*1000);
				new ClientSession(socket, server).start();
			}
		} catch (IOException e) {
			server.running = false;
			e.printStackTrace();
		}
		Log.d("CLIENT_HTTP", "Thread loop complete");
	}
}
