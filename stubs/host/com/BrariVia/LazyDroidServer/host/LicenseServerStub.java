// Stand-in for the licence server (stubs/, see README). It always refuses: CheckLicense answers
// Licensed false, RegisterTransaction Success false; GetKey answers a public key of its own so that a
// registration can be encrypted.
package com.BrariVia.LazyDroidServer.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public final class LicenseServerStub implements HttpHandler {
    private final String publicKey;
    /** The actions asked for, in order. */
    public final List<String> actions = new CopyOnWriteArrayList<String>();

    LicenseServerStub() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            publicKey = Base64.getEncoder().encodeToString(generator.generateKeyPair().getPublic().getEncoded());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        String action = query == null ? "" : query.replaceAll("^a=([^&]*).*$", "$1");
        actions.add(action);
        JSONObject answer = new JSONObject();
        try {
            if (action.equals("GetKey")) {
                answer.put("Key", publicKey);
            } else if (action.equals("RegisterTransaction")) {
                answer.put("Success", false);
            } else {
                answer.put("Licensed", false);
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
        OutsideServers.answer(exchange, "application/json", answer.toString());
    }
}
