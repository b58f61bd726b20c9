/*
 * A single map from session id to Session; SessionFilter locks on this object while using the map.
 */
package com.BrariVia.LazyDroidServer.Helpers;

import java.util.HashMap;

/**
 * The web sessions, by id; ServerService saves them to sessions.dat and loads them back.
 */
public final class SessionManager {
	public HashMap<String, Session> sessions = new HashMap<String, Session>();
}
