package com.BrariVia.LazyDroidServer.dispatchers;

import com.BrariVia.LazyDroidServer.ServerComponent;

/**
 * Registered by ServerService; it handles no route.
 */
public final class CameraDispatcher extends ServerComponent {
}
