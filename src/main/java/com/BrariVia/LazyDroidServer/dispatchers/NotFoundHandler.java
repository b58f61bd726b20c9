/*
 * Produces a 404 HTML page for any request it is given and always reports the request as handled.
 * It builds the page with the HTML-escaped request URI, the socket's local address and the
 * listener port. It then sets status, close, type and length headers and writes the body as a
 * single chunk.
 */
package com.BrariVia.LazyDroidServer.dispatchers;

import android.text.TextUtils;

import com.BrariVia.LazyDroidServer.ClientSession;
import com.BrariVia.LazyDroidServer.ServerComponent;

import org.apache.http.util.EncodingUtils;

public final class NotFoundHandler extends ServerComponent {

	@Override
	public final boolean handle(final ClientSession params) {
		boolean result = true;
		
		String uri = params.request.headers.get("uri");
		// Encoded as ASCII bytes so the Content-Length below counts bytes, matching the ISO-8859-1
		// charset declared in the header. Escaping the URI keeps characters such as < or & from
		// becoming markup.
		byte[] responseBytes = EncodingUtils.getAsciiBytes("<!DOCTYPE HTML PUBLIC \"-//IETF//DTD HTML 2.0//EN\">" +
		        "<html>" +
		        "        <head>" +
		        "        <meta http-equiv=\"content-type\" content=\"text/html; charset=ISO-8859-1\">" +
		        "        <title>404 Not Found</title>" +
		        "    </head>" +
		        "        <body>" +
		        "        <h1>Not Found</h1>" +
		        "        <p>The requested URL " + (uri != null ? TextUtils.htmlEncode(uri) : null) + " was not found on this server.</p>" +
		        "        <hr>" +
		        "        <address>LazyDroid Server/1.0 (Android) Server at " + params.socket.getLocalAddress().getHostAddress() + " Port " + params.handler.port + "</address>" +
		        "    </body>" +
		        "    </html>");
		params.response.headers.put("code", "404");
		params.response.headers.put("Connection", "close");
		params.response.headers.put("Content-Type", "text/html; charset=iso-8859-1");
		params.response.headers.put("Content-Length", String.valueOf(responseBytes.length));
		try {
		    params.writeChunk(responseBytes);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;		
	}
	
}
