package com.BrariVia.LazyDroidServer;

import java.util.HashMap;

/**
 * Untyped map whose getParam is a plain get. ClientRunnable gives each request a fresh one.
 */
public final class ParamMap extends HashMap {
    public final Object getParam(String key)
    {
        return get(key);
    }
}
