/*
 * Timer task that keeps a UDP socket and a fixed four-byte packet, and on each firing sends the
 * packet to AppSettings.pingHost on port 53 while keepConnectionAliveWithPing is set.
 */
package com.BrariVia.LazyDroidServer;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.TimerTask;

final class PingTask extends TimerTask {

	final ServerService service;
	DatagramSocket s;
	DatagramPacket p;

	PingTask(ServerService serverService) {
		this.service = serverService;
	}

	@Override
	public final void run() {
		try {
			// Socket and packet are created on the first run and reused; if creation throws, the
			// exception is printed and the next run tries again.
			if (s == null) {
				s = new DatagramSocket(new InetSocketAddress("0.0.0.0",12589));
				s.connect(new InetSocketAddress(AppSettings.pingHost, 53));
			}

			if (p == null) {
				p = new DatagramPacket(new byte[] { 1, 2, 3, 4 }, 4);
			}

			// Checked on every run, so the setting can change between firings without
			// rescheduling.
			if (AppSettings.keepConnectionAliveWithPing) {
				s.send(p);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
