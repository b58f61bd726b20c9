/*
 * Base for tests that run the app on the test's Phone and talk to its HTTP server over a raw
 * socket. Before each test it starts the outside servers, resets every AppSettings field the tests
 * touch and clears the shared billing binding, so state does not carry between tests. After each
 * test it destroys any running service. startApp launches MainActivity and drives the phone until
 * serverOn is true. request sends one HTTP/1.1 request and parses the status, headers and chunked
 * body of the reply.
 */
package com.BrariVia.LazyDroidServer;

import com.BrariVia.LazyDroidServer.host.OutsideServers;
import com.BrariVia.LazyDroidServer.host.Phone;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;

/** The phone with the app's settings as on a new install, and a plain HTTP client for its server. */
public abstract class AppTestCase {
    protected Phone phone;

    @Before
    public void newPhone() throws Exception {
        // Creates /sdcard on the host so the externalBasePath set below exists.
        new File("/sdcard").mkdirs();
        OutsideServers.start();
        AppSettings.initialized = false;
        AppSettings.enabled = false;
        AppSettings.username = "";
        AppSettings.password = "";
        AppSettings.port = 8080;
        AppSettings.dynDnsUsername = "";
        AppSettings.dynDnsPassword = "";
        AppSettings.dynDnsHostname = "";
        AppSettings.forceDynDnsOnWifi = false;
        AppSettings.externalBasePath = "/sdcard/";
        AppSettings.serverName = "";
        // marketService is static, so a binding from an earlier test would otherwise let requests
        // run without queueing.
        BillingService.marketService = null;
        phone = new Phone();
    }

    @After
    public void stopServer() {
        // Skipped when the test never started the service.
        if (phone.service != null) {
            phone.service.destroy();
            phone.service = null;
        }
    }

    /** Launches the app and runs the phone until the server is on. */
    protected MainActivity startApp() throws Exception {
        MainActivity main = phone.launch();
        // Waits at most 20000 ms; the failure message includes the activity's status text.
        if (!phone.runUntil(() -> main.serverOn, 20000)) {
            throw new AssertionError("The server didn't start: " + main.statusText.getText());
        }
        return main;
    }

    protected static final class Response {
        int code;
        /**
         * Insertion-ordered so headers keep the server's order; a repeated name has its values
         * joined with newlines.
         */
        final Map<String, String> headers = new LinkedHashMap<String, String>();
        byte[] bytes;

        String body() {
            return new String(bytes, StandardCharsets.UTF_8);
        }
    }

    protected static Response get(String path, String... headers) throws Exception {
        return request("GET", path, null, headers);
    }

    /** One request on its own connection; the chunked body comes back joined. */
    protected static Response request(String method, String path, byte[] body, String... headers) throws Exception {
        // Each call opens and closes its own connection on the port from the reset settings.
        try (Socket socket = new Socket("127.0.0.1", AppSettings.port)) {
            socket.setSoTimeout(20000);
            // Extra headers are given as complete lines, such as Authorization: Basic followed by
            // the credentials.
            StringBuilder head = new StringBuilder(method + " " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\n");
            for (String header : headers) {
                head.append(header).append("\r\n");
            }
            if (body != null) {
                head.append("Content-Length: ").append(body.length).append("\r\n");
            }
            OutputStream out = socket.getOutputStream();
            out.write(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
            if (body != null) {
                out.write(body);
            }
            out.flush();
            // Reads until the server closes the connection, so the call returns only once the
            // server closes after its response.
            byte[] raw = socket.getInputStream().readAllBytes();
            // ISO-8859-1 maps bytes to chars one to one, so indexes in text equal indexes in raw
            // and the body can be copied from raw by position.
            String text = new String(raw, StandardCharsets.ISO_8859_1);
            int end = text.indexOf("\r\n\r\n");
            Response response = new Response();
            String[] lines = text.substring(0, end).split("\r\n");
            // The status code is the second space-separated field, e.g. 401 from HTTP/1.1 401
            // Unauthorized.
            response.code = Integer.parseInt(lines[0].split(" ")[1]);
            for (int i = 1; i < lines.length; i++) {
                String[] kv = lines[i].split(": ", 2);
                // Split limit 2 keeps colons inside values; a line with no colon-space separator
                // is stored with an empty value.
                response.headers.merge(kv[0], kv.length > 1 ? kv[1] : "", (a, b) -> a + "\n" + b);
            }
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            int pos = end + 4;
            // The body is read as chunked; parsing stops at the zero-size chunk or at the end of
            // the data.
            while (pos < raw.length) {
                int lineEnd = text.indexOf("\r\n", pos);
                // Each chunk starts with its size in hex; for example, 1a means 26 bytes.
                int size = Integer.parseInt(text.substring(pos, lineEnd).trim(), 16);
                if (size == 0) {
                    break;
                }
                content.write(raw, lineEnd + 2, size);
                // Skips the size line's CRLF, the chunk data and the CRLF after it to reach the
                // next size line.
                pos = lineEnd + 2 + size + 2;
            }
            response.bytes = content.toByteArray();
            return response;
        }
    }
}
