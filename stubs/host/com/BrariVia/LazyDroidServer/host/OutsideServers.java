// Stand-ins for the outside servers (stubs/, see README): one HTTP listener on 127.0.0.1:80, where
// stubs/hosts points their names, serving the licence server and DynDns.
package com.BrariVia.LazyDroidServer.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;

public final class OutsideServers {
    public static final LicenseServerStub license = new LicenseServerStub();
    public static final DynDnsServerStub dynDns = new DynDnsServerStub();
    private static HttpServer server;

    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        } catch (BindException e) {
            System.err.println("Port 80 is taken: the outside servers' stand-ins are not started");
            return;
        }
        server.createContext("/License.php", license);
        server.createContext("/nic/update", dynDns::update);
        server.createContext("/", dynDns::checkIp);
        server.start();
    }

    static void answer(HttpExchange exchange, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
