// Stand-in for DynDns (stubs/, see README): the check page gives the caller's address, and an update
// with Basic credentials records the host name's address.
package com.BrariVia.LazyDroidServer.host;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class DynDnsServerStub {
    public final Map<String, String> records = new ConcurrentHashMap<String, String>();

    void checkIp(HttpExchange exchange) throws IOException {
        OutsideServers.answer(exchange, "text/html", "<html><head><title>Current IP Check</title></head><body>Current IP Address: "
                + exchange.getRemoteAddress().getAddress().getHostAddress() + "</body></html>");
    }

    void update(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : (raw == null ? "" : raw).split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        String host = query.getOrDefault("hostname", "");
        String ip = query.getOrDefault("myip", "");
        if (ip.isEmpty()) {
            ip = exchange.getRemoteAddress().getAddress().getHostAddress();
        }
        String answer;
        if (!hasCredentials(exchange.getRequestHeaders().getFirst("Authorization"))) {
            answer = "badauth";
        } else if (!host.contains(".")) {
            answer = "notfqdn";
        } else if (ip.equals(records.get(host))) {
            answer = "nochg " + ip;
        } else {
            records.put(host, ip);
            answer = "good " + ip;
        }
        OutsideServers.answer(exchange, "text/plain", answer);
    }

    private static boolean hasCredentials(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return false;
        }
        String[] credentials = new String(Base64.getMimeDecoder().decode(authorization.substring(6).trim())).split(":", 2);
        // Any non-empty user and password pass, where the real service checks them against an
        // account.
        return credentials.length == 2 && !credentials[0].isEmpty() && !credentials[1].isEmpty();
    }
}
