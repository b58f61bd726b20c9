/*
 * Issues random 64-bit nonces and remembers each one until release removes it. Both methods lock
 * on the class, so the shared set can be used from any thread.
 */
package com.BrariVia.LazyDroidServer;

import java.security.SecureRandom;
import java.util.HashSet;

/**
 * Nonces for the billing requests that the market answers with signed data.
 */
final class NonceGenerator {
    private static final SecureRandom random = new SecureRandom();
    private static final HashSet<Long> knownNonces = new HashSet<Long>();

    static synchronized long generate() {
        long nonce = random.nextLong();
        // A repeated nonce is stored once, and releasing an unknown nonce changes nothing.
        knownNonces.add(nonce);
        return nonce;
    }

    static synchronized void release(long nonce) {
        knownNonces.remove(nonce);
    }
}
