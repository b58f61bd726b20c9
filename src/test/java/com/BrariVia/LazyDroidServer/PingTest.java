/*
 * Checks that with keepConnectionAliveWithPing saved, startup sends a UDP keep-alive datagram to a
 * local listener.
 */
package com.BrariVia.LazyDroidServer;

import static org.junit.Assert.assertEquals;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PingTest extends AppTestCase {

    @Test
    public void keepAlivePingReachesTheLocalTarget() throws Exception {
        phone.app.getSharedPreferences("Settings", 0).edit().putBoolean("keepConnectionAliveWithPing", true).commit();
        // The receiver is bound before startApp so the first datagram is not missed; receive waits
        // at most 15 s and throws when the time runs out.
        try (DatagramSocket target = new DatagramSocket(new InetSocketAddress("127.0.0.1", 53))) {
            target.setSoTimeout(15000);
            startApp();
            DatagramPacket packet = new DatagramPacket(new byte[16], 16);
            target.receive(packet);
            // The datagram must be 4 bytes long and come from source port 12589.
            assertEquals(4, packet.getLength());
            assertEquals(12589, packet.getPort());
        }
    }
}
