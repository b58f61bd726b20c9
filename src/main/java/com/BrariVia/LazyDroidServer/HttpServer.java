/*
 * Runs a small HTTP server as a three-stage chain of ServerComponent handlers. ServerLoop runs the
 * accept loop on its own thread and fills in handler and serverSocket; each ClientSession then
 * calls handleRequest, which passes the session through pre-handlers, main handlers and
 * post-handlers. stop posts to the loop's StopHandler, calls init on every component, clears
 * running, closes the socket and waits for the loop thread.
 */
package com.BrariVia.LazyDroidServer;

import android.os.Handler;
import android.util.Log;

import com.BrariVia.LazyDroidServer.dispatchers.NotFoundHandler;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;

public final class HttpServer {

	public int port;
	public boolean running = false;
	public ServerSocket serverSocket;
	Handler handler;
	Thread thread;
	private final String logTag = "CLIENT_HTTP";
	
	/**
	 * Queue length for pending connections, passed to the ServerSocket constructor.
	 */
	int backlog;

	ArrayList preHandlers;
	ArrayList handlers;
	ArrayList postHandlers;

	public HttpServer(int port, int backlog) {
		this.port = port;
		this.backlog = backlog;
		this.preHandlers = new ArrayList();
		this.handlers = new ArrayList();
		this.postHandlers = new ArrayList();
	}

	/**
	 * Returns the first non-loopback address in interface enumeration order, IPv4 or IPv6, or null
	 * when there is none or the interfaces can't be listed.
	 */
	public static String getLocalIpAddress() {
		try {
			for (Enumeration en = NetworkInterface.getNetworkInterfaces(); en
			.hasMoreElements();) {
				NetworkInterface intf = (NetworkInterface) en.nextElement();
				for (Enumeration enumIpAddr = intf.getInetAddresses(); enumIpAddr
				.hasMoreElements();) {
					InetAddress inetAddress = (InetAddress) enumIpAddr
					.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						return inetAddress.getHostAddress();
					}
				}
			}
		} catch (SocketException e) {
			Log.e("CLIENT_HTTP", e.toString());
		}
		return null;
	}
	
	public final void stop() {
		// Message 0 reaches StopHandler, which clears running whatever the message is.
		handler.sendEmptyMessage(0);

		Iterator i;
		
		i=preHandlers.iterator();
		for (; i.hasNext();) {
			ServerComponent handler = (ServerComponent) i.next();
			// On stop, each component gets init called, in the same pre, main, post order used for
			// requests.
			handler.init();
		}


		i=handlers.iterator();
		for (; i.hasNext();) {
			ServerComponent handler = (ServerComponent) i.next();
			handler.init();
		}

		i=postHandlers.iterator();
		for (; i.hasNext();) {
			ServerComponent handler = (ServerComponent) i.next();
			handler.init();
		}
		
		
		
		running = false;
		
		try {
			// Closing the socket makes a blocked accept throw, which ends ServerLoop's loop so the
			// join below can return. A null serverSocket lands in the generic catch.
			serverSocket.close();
			serverSocket = null;
		} catch (IOException e){
			Log.d(logTag, "Socket Closed");
		} catch (Exception e) {
			Log.d(logTag, "Can't Close socket");
		}
		
		// When thread is null, nothing is awaited.
		if (thread!=null) {
			try {
				Log.d(logTag, "Waiting for http Server Thread Loop ends...");
				thread.join();
				Log.d(logTag, "Http Server Thread Loop finished.");
			} catch (InterruptedException e) {
				Log.d(logTag, "Http Server Thread Loop finished.");
				e.printStackTrace();
			}
		}
	}

	public final void addPreHandler(ServerComponent handler) {
		preHandlers.add(handler);
	}

	public final void addHandler(ServerComponent handler) {
		handlers.add(handler);
	}

	/**
	 * Each stage runs its handlers in insertion order and stops at the first that returns true.
	 */
	public final void handleRequest(ClientSession c) {
		boolean handled = false;

		for (Iterator i = preHandlers.iterator(); i.hasNext();) {
			ServerComponent handler = (ServerComponent) i.next();
			if (handler.handle(c)) {
				break;
			}
		}

		// If a pre-handler has sent headers, the request ends here and both the main and post
		// stages are skipped.
		if (c.headersSent)
			return;

		for (Iterator i = handlers.iterator(); i.hasNext();) {
			ServerComponent handler = (ServerComponent) i.next();
			if (handler.handle(c)) {
				handled = true;
				break;
			}
		}

		// No main handler claimed the request, so a NotFoundHandler answers it.
		if (!handled) 
		{
			new NotFoundHandler().handle(c);
		}
		
		// Post handlers run whether the main stage succeeded or fell back to NotFoundHandler.
		for (Iterator i = postHandlers.iterator(); i.hasNext();) {
			ServerComponent handler = (ServerComponent) i.next();
			if (handler.handle(c)) {
				break;
			}
		}
	}

}
