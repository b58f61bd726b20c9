/*
 * Runs after SessionFilter and reads the Session that filter put into the request params.
 * Returning false passes the request on. Returning true means it has written a 401 response with a
 * Basic challenge, and handling stops there.
 */
package com.BrariVia.LazyDroidServer.dispatchers;

import android.util.Base64;

import com.BrariVia.LazyDroidServer.AppSettings;
import com.BrariVia.LazyDroidServer.ClientSession;
import com.BrariVia.LazyDroidServer.Helpers.Session;
import com.BrariVia.LazyDroidServer.ServerComponent;

import org.apache.http.util.EncodingUtils;

/**
 * Second pre-handler: while a username is set, only a session logged in with HTTP Basic
 * credentials equal to the settings' goes on; any other request gets 401.
 */
public final class AuthDispatcher extends ServerComponent {

	/** The session attribute that holds "true" once the session has logged in. */
	public static final String authKey = "Authenticated";

	@Override
	public final boolean handle(final ClientSession params) {
		if (!AppSettings.hasUsername())
			return false;

		Session session = (Session) params.params.getParam("Session");
		// Once a session is marked, later requests carrying the same cookie skip the header check.
		if ("true".equals(session.attributes.get(authKey)))
			return false;

		String authorization = params.request.headers.get("authorization");
		if (authorization != null && authorization.startsWith("Basic ")) {
			try {
				// Skips the 6 characters of Basic plus a space, then decodes. For example,
				// YWxpY2U6cHc= becomes alice:pw, which is compared whole against
				// username:password.
				String credentials = new String(Base64.decode(authorization.substring(6).trim(), Base64.DEFAULT), "UTF-8");
				if (credentials.equals(AppSettings.username + ":" + AppSettings.password)) {
					session.attributes.put(authKey, "true");
					return false;
				}
			} catch (Exception e) {
				// A malformed value is only printed, and the request falls through to the 401.
				e.printStackTrace();
			}
		}

		params.response.headers.put("code", "401");
		// This challenge makes the browser show its login prompt and retry with the header.
		params.response.headers.put("WWW-Authenticate", "Basic realm=\"LazyDroid Server\"");
		params.response.headers.put("Content-Type", "text/html");
		params.writeChunk(EncodingUtils.getAsciiBytes("<html><body><h1>401 Unauthorized</h1></body></html>"));
		return true;
	}
}
