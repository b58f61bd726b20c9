/*
 * Serves one accepted socket on its own thread, from the first byte read until the socket is
 * closed. It polls the input stream and collects bytes in session.requestBuffer until the blank
 * line that ends the headers arrives. It then parses the request line, headers and cookies into a
 * RequestParser, and for a POST it waits for the full Content-Length body before parsing form
 * fields. Each request goes to session.handler.handleRequest, is closed with a final zero-length
 * chunk, and repeats while keep-alive holds. The global open-connection count is raised at entry
 * and lowered on exit.
 */
package com.BrariVia.LazyDroidServer;

import android.os.Process;
import android.util.Log;

import java.io.File;
import java.io.InputStream;
import java.net.SocketException;
import java.util.Arrays;
import java.util.HashMap;

import org.apache.http.util.EncodingUtils;

import com.BrariVia.LazyDroidServer.Helpers.AppUtils;
import com.BrariVia.LazyDroidServer.Helpers.CrashReporter;

final class ClientRunnable implements Runnable {
    /**
     * Shared with the handler. run resets its per-request fields before every request and nulls
     * its buffers when it finishes, so a session is good for one run only.
     */
    final ClientSession session;

    ClientRunnable(ClientSession session)
    {
        this.session = session;
    }

    @Override
    public final void run()
    {
        Process.setThreadPriority(Process.THREAD_PRIORITY_FOREGROUND);
        // The shared counter is changed under the AppSettings class lock. The matching decrement
        // sits after both catch blocks, so the count balances even when a request fails.
        synchronized (AppSettings.class) {
            AppSettings.openConnections += 1;
        }
        try
        {
            try {
                InputStream inputStream = session.socket.getInputStream();
                Arrays.fill(session.readBuffer, (byte) 0);

                requestLoop:
                while (true) {
                    // Clears the state left by the previous request on a keep-alive connection, so
                    // the handler never sees a stale request, response or headersSent flag.
                    session.requestBuffer.clear();
                    session.requestIndex = 0;
                    session.headersSent = false;
                    session.request = null;
                    session.response = null;
                    session.keepAlive = false;

                    // len becomes the body offset, equal to the header end plus 4. headerFlag
                    // records that this request's headers have already been parsed.
                    int len = 0;
                    boolean headerFlag = false;

                    while (true) {
                        // The timer restarts each time an incomplete read leaves the polling loop.
                        // So readTimeoutMs limits the wait for the next bytes, not the time for
                        // the whole request.
                        long now = System.currentTimeMillis();
                        while (true) {
                            boolean timeout;
                            if (System.currentTimeMillis() - now > AppSettings.readTimeoutMs)
                                timeout = true;
                            else
                                timeout = false;
                            Thread.sleep(25L);
                            // Polls every 25 ms. While no bytes are available it keeps waiting
                            // until readTimeoutMs has passed, then falls through with timeout set.
                            if ((inputStream.available() == 0) && !timeout) continue;

                            readRequest:
                            {
                                // On timeout nothing is handled. keepAlive is still false, so the
                                // request loop ends and the socket is closed.
                                if (timeout) {
                                    Log.d("CLIENT_HTTP", "[] - Request timeout");
                                }
                                else
                                {
                                    Thread.sleep(1L);
                                    // A result of -1 means end of stream. Parsing is skipped, and
                                    // unless headers were already parsed no request is handled and
                                    // the connection ends.
                                    int i = inputStream.read(session.readBuffer);
                                    if (i != -1)
                                    {
                                        session.requestBuffer.append(session.readBuffer, 0, i);
                                        if (!headerFlag)
                                        {
                                            // look for the blank line that ends the headers
                                            for (int j = 0; j < session.requestBuffer.length() - 3; j++)
                                                if ((session.requestBuffer.byteAt(j) == 13) && (session.requestBuffer.byteAt(j + 1) == 10) && (session.requestBuffer.byteAt(j + 2) == 13) && (session.requestBuffer.byteAt(j + 3) == 10))
                                                {
                                                    // Example: for "GET / HTTP/1.1\r\n\r\n" the
                                                    // terminator is found at j = 14, limit becomes 15
                                                    // and len becomes 18.
                                                    byte[] requestBytes = session.requestBuffer.toByteArray();
                                                    // Because limit is j + 1, the CR at j (which ends
                                                    // the last header line) is still visited with its LF
                                                    // at j + 1, while the blank line itself is excluded.
                                                    int limit = j + 1;
                                                    RequestParser requestParser = new RequestParser();
                                                    // 0 = request line, 1 = header name, 2 = header value
                                                    int parserState = 0;
                                                    int uriStart = 0;
                                                    int curCharIdx = 0;
                                                    String curHeaderName = "";

                                                    // Scans byte by byte through three states: the
                                                    // request line, then alternating header names (up to
                                                    // a colon) and header values (up to CRLF).
                                                    for (int index = 0; index < limit; index++)
                                                    {
                                                        if (parserState == 0) {
                                                            if ((requestBytes[index] == '\r') && (requestBytes[(index + 1)] == '\n'))
                                                            {
                                                                // The method is everything before the first space.
                                                                for (int k = 0; k < index; k++) {
                                                                    if (requestBytes[k] == ' ') {
                                                                        requestParser.headers.put("method", EncodingUtils.getAsciiString(requestBytes, 0, k));
                                                                        uriStart = k + 1;
                                                                        break;
                                                                    }
                                                                }

                                                                // Searches back from the end of the request line for
                                                                // the last space. Example: for "GET /a?x=1 HTTP/1.1"
                                                                // the last space is at 10 and the '?' at 6, so the
                                                                // query "x=1" is parsed from offset 7 and the uri is
                                                                // "/a". Without a '?', queryStart stays k + 1 and
                                                                // the uri is the full path.
                                                                for (int k = index - 1; k >= 0; k--)
                                                                {
                                                                    if (requestBytes[k] == ' ') {
                                                                        int queryStart = k + 1;
                                                                        for (int p = uriStart; p < k; p++) {
                                                                            if (requestBytes[p] == '?')
                                                                            {
                                                                                queryStart = p + 1;
                                                                                requestParser.queryParams = RequestParser.parseUrlEncoded(requestBytes, queryStart, k - queryStart);
                                                                                break;
                                                                            }
                                                                        }
                                                                        requestParser.headers.put("uri", EncodingUtils.getAsciiString(requestBytes, uriStart, queryStart - uriStart - 1));
                                                                        break;
                                                                    }
                                                                }
                                                                // Skips the CRLF so the first header name starts
                                                                // right after the request line.
                                                                curCharIdx = index + 2;
                                                                parserState = 1;
                                                            }
                                                        }
                                                        else if (parserState == 1) {
                                                            if (requestBytes[index] == ':') {
                                                                // Header names are lowercased, so lookups such as
                                                                // "content-length" and "range" must use lowercase
                                                                // keys.
                                                                curHeaderName = EncodingUtils.getAsciiString(requestBytes, curCharIdx, index - curCharIdx).toLowerCase();
                                                                // The +2 skips the colon and one following space.
                                                                curCharIdx = index + 2;
                                                                parserState = 2;
                                                            }
                                                        }
                                                        else if ((requestBytes[index] == '\r') && (requestBytes[(index + 1)] == '\n'))
                                                        {
                                                            String headerContent;
                                                            // An empty value such as "X:\r\n" leaves curCharIdx
                                                            // one past the CR, so the difference is -1 and the
                                                            // value becomes an empty string.
                                                            if (index - curCharIdx == -1) {
                                                                headerContent = "";
                                                            }
                                                            else {
                                                                headerContent = EncodingUtils.getAsciiString(requestBytes, curCharIdx, index - curCharIdx);
                                                            }

                                                            // Example: "a=1; b" gives cookie a with value "1"
                                                            // and cookie b with an empty value. The limit of 2
                                                            // keeps any further '=' inside the value.
                                                            if (curHeaderName.equalsIgnoreCase("Cookie"))
                                                            {
                                                                HashMap<String, Cookie> cookieMap = new HashMap<String, Cookie>();
                                                                String[] parts = headerContent.split(";");
                                                                for (int k = 0; k < parts.length; k++) {
                                                                    String[] pair = parts[k].trim().split("=", 2);
                                                                    Cookie cookie = new Cookie();
                                                                    cookie.name = pair[0];
                                                                    if (pair.length > 1)
                                                                        cookie.value = pair[1];
                                                                    else
                                                                        cookie.value = "";
                                                                    cookieMap.put(cookie.name, cookie);
                                                                }
                                                                requestParser.cookies.putAll(cookieMap);
                                                            }
                                                            else
                                                            {
                                                                requestParser.headers.put(curHeaderName, headerContent);
                                                            }
                                                            // The next header name starts right after this CRLF.
                                                            curCharIdx = index + 2;
                                                            parserState = 1;
                                                        }
                                                    }
                                                    session.request = requestParser;
                                                    // Points past the CRLFCRLF, at the first body byte.
                                                    len = j + 4;
                                                    headerFlag = true;
                                                    break;
                                                }
                                            if (headerFlag)
                                            {
                                                // GET and OPTIONS are handled without reading a
                                                // body. Any other method, or a POST without
                                                // content-length, throws, which ends up in the outer
                                                // catch, is reported to CrashReporter and closes the
                                                // socket.
                                                if (session.request.headers.get("method").equalsIgnoreCase("GET")
                                                        || session.request.headers.get("method").equalsIgnoreCase("OPTIONS")) {
                                                    break readRequest;
                                                }
                                                if (!session.request.headers.get("method").equalsIgnoreCase("POST")
                                                        || !session.request.headers.containsKey("content-length")) {
                                                    throw new Exception("Unsupported HTTP Request");
                                                }
                                            }
                                        }
                                        // This unlabeled break leaves the polling loop, not the
                                        // labeled block. The enclosing loop then restarts the
                                        // timer and reads more bytes.
                                        if (!headerFlag)
                                            break;

                                        // Body bytes equal the buffer length minus len. Example:
                                        // with content-length 10 and len 100, a 105-byte buffer
                                        // keeps reading, a 110-byte buffer is parsed and a
                                        // 111-byte buffer throws.
                                        if ((Integer.parseInt(session.request.headers
                                                .get("content-length")) < session.requestBuffer
                                                .length() - len))
                                            throw new Exception("Wrong Content-length");
                                        if ((Integer.parseInt(session.request.headers
                                                .get("content-length")) != session.requestBuffer
                                                .length() - len))
                                            break;

                                        RequestParser request = session.request;
                                        byte[] body = session.requestBuffer.toByteArray();
                                        int bodyLength = session.requestBuffer.length() - len;
                                        if (request.headers.containsKey("content-type")
                                                && request.headers.get("content-type").startsWith("multipart/form-data")) {
                                            if (!request.headers.get("content-type").contains("boundary=")) {
                                                throw new Exception("Missing boundary with multipart/form-data");
                                            }
                                            // The boundary marker is "--" followed by the text
                                            // after "boundary=". For example "multipart/form-data;
                                            // boundary=abc" gives "--abc", and parsing covers
                                            // bytes len to len + bodyLength.
                                            request.parseMultipart("--" + request.headers.get("content-type")
                                                    .substring(request.headers.get("content-type").indexOf("boundary=")
                                                    + "boundary=".length()), body, len, bodyLength);
                                        } else {
                                            request.postParams = RequestParser.parseUrlEncoded(body, len, bodyLength);
                                        }
                                    }
                                }
                            }

                            // Reached on timeout, on end of stream, after GET or OPTIONS headers,
                            // or once a POST body is complete.
                            if (!timeout) {
                                if (headerFlag) {
                                    try {
                                        // Keep-alive is only possible in secureMode. There it
                                        // follows the Connection header, defaulting to true when
                                        // the header is missing, which matches the Connection
                                        // header that sendHeaders writes.
                                        if (AppSettings.secureMode) {
                                            if (session.request.headers
                                                    .containsKey("connection"))
                                                session.keepAlive = session.request.headers
                                                        .get("connection")
                                                        .equalsIgnoreCase("Keep-Alive");
                                            else
                                                session.keepAlive = true;

                                        } else
                                            session.keepAlive = false;

                                        // A fresh response and ParamMap are set before the handler
                                        // runs, because the handler writes through the session.
                                        session.output = session.socket.getOutputStream();

                                        session.response = new HttpResponseBuilder();

                                        session.params = new ParamMap();
                                        now = System.currentTimeMillis();

                                        session.handler.handleRequest(session);
                                        // If the handler wrote nothing, the headers still go out.
                                        // The "0" chunk then ends the chunked body that
                                        // sendHeaders always announces.
                                        if (!session.headersSent)
                                            session.sendHeaders();
                                        session.output.write(EncodingUtils
                                                .getAsciiBytes("0\r\n\r\n"));
                                        session.output.flush();
                                        session.output.flush();
                                    } finally {
                                        // Temporary upload files are deleted after every handled
                                        // request, even when the handler throws.
                                        for (UploadedFile uploadedFile : session.request.uploadedFiles
                                                .values()) {
                                            File file = new File(uploadedFile.tempFilePath);
                                            if (file.exists())
                                                file.delete();
                                        }
                                    }
                                }
                                // Starts the next request on the same socket. Otherwise the loop
                                // ends and the socket is closed.
                                if (session.keepAlive) {
                                    continue requestLoop;
                                }
                            }
                            break requestLoop;
                        }
                    }
                }

            } catch (SocketException e) {
                // Socket errors are only logged, with the uri and headers when a request had been
                // parsed, and they are not sent to CrashReporter.
                e.printStackTrace();
                Log.d("CLIENT_HTTP",
                        "ERROR IN THE REQUEST WITH URI: "
                                + (session.request != null ? session.request.headers.get("uri") : null));
                Log.d("CLIENT_HTTP",
                        "--------------------------------------------");
                if (session.request != null)
                    AppUtils.logRequest(session.request.headers);
                Log.d("CLIENT_HTTP",
                        "--------------------------------------------");
            } finally {
                // Runs before either catch block. The socket is always closed and the buffers are
                // dropped, so the session cannot be run again.
                session.socket.close();
                session.requestBuffer.clear();
                session.request = null;
                session.response = null;
                session.output = null;
                session.readBuffer = null;
                session.chunkBuffer = null;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Covers the parse errors thrown above and any failure from the handler.
            CrashReporter.reportException(ServerService.appContext, e);
        }
        synchronized (AppSettings.class) {
            AppSettings.openConnections -= 1;
        }
    }
}
