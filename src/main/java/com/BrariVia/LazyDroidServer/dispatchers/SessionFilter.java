/*
 * Must run before handlers that read the Session param, such as AuthDispatcher; it never ends a
 * request.
 */
package com.BrariVia.LazyDroidServer.dispatchers;

import com.BrariVia.LazyDroidServer.ClientSession;
import com.BrariVia.LazyDroidServer.Cookie;
import com.BrariVia.LazyDroidServer.Helpers.Session;
import com.BrariVia.LazyDroidServer.ServerComponent;

import java.util.UUID;

/**
 * First pre-handler: finds the request's session by its cookie, or starts one and sets the cookie,
 * and puts it into the request's params as "Session".
 */
public final class SessionFilter extends ServerComponent {

	public static final String cookieName = "LAZYDROID_SESSION";

	@Override
	public final boolean handle(final ClientSession params) {
		Cookie cookie = params.request.cookies.get(cookieName);
		Session session = null;
		// One lock on the shared manager makes the lookup and the insertion of a new session
		// atomic across request threads.
		synchronized (store.sessionManager) {
			if (cookie != null) {
				// An unknown or stale cookie value finds nothing and falls through to a fresh
				// session.
				session = store.sessionManager.sessions.get(cookie.value);
			}
			if (session == null) {
				session = new Session(UUID.randomUUID().toString());
				store.sessionManager.sessions.put(session.id, session);
				// The cookie is sent only when a new session is created.
				params.response.cookies.put(cookieName, new Cookie(cookieName, session.id));
			}
		}
		params.params.put("Session", session);
		return false;
	}
}
