/*
 * Serializes an HTTP/1.1 response head into ASCII bytes: the status line, then one line per
 * header, then one Set-Cookie line per cookie, then the blank line that ends the head. Callers
 * fill the public headers map and the cookies map, then call toBytes once the head is complete.
 * The headers map must hold a "code" entry with the numeric status as a string. That entry drives
 * the status line and is never written as a header.
 */
package com.BrariVia.LazyDroidServer;

import java.net.URLEncoder;
import java.util.HashMap;

import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.EncodingUtils;

public final class HttpResponseBuilder
{
    /**
     * Header names map to String values, because toBytes casts every value to String. The raw
     * HashMap has no defined iteration order, so headers are written in hash order rather than
     * insertion order.
     */
    public HashMap headers = new HashMap();

    /**
     * Values must be Cookie instances, because toBytes casts them. The map keys are only iterated;
     * the name written on the wire comes from cookie.name.
     */
    public HashMap cookies = new HashMap();

    /**
     * Each line is built as a String, converted to ASCII bytes and appended to a buffer that
     * starts at 256 bytes and grows as needed. A missing or non-numeric "code" makes
     * Integer.parseInt throw NumberFormatException, so no bytes are returned.
     */
    public final byte[] toBytes()
    {
        byte[] lineBytes;

        ByteArrayBuffer byteArrayBuffer = new ByteArrayBuffer(256);

        StringBuilder stringBuilder = new StringBuilder();

        // The status text is copied exactly as stored, so a code of "404" starts the line as
        // "HTTP/1.1 404 ".
        stringBuilder.append("HTTP/1.1 ").append((String)this.headers.get("code")).append(" ");

        // This default phrase is kept for any code the switch does not list, such as 306 or 418.
        String reason = "Unkown Code";

        // Every case breaks, so exactly one phrase is chosen. For example, code "200" produces the
        // status line "HTTP/1.1 200 OK\r\n".
        switch(Integer.parseInt((String)this.headers.get("code")))
        {
            case 100:
            {
                reason = "Continue";
            }

            break;

            case 101:
            {
                reason = "Switching Protocols";
            }

            break;

            case 200:
            {
                reason = "OK";
            }

            break;

            case 201:
            {
                reason = "Created";
            }

            break;

            case 202:
            {
                reason = "Accepted";
            }

            break;

            case 203:
            {
                reason = "Non-Authoritative Information";
            }

            break;

            case 204:
            {
                reason = "No Content";
            }

            break;

            case 205:
            {
                reason = "Reset Content";
            }

            break;

            case 206:
            {
                reason = "Partial Content";
            }

            break;

            // Redirection 3xx

            case 300:
            {
                reason = "Multiple Choices";
            }

            break;

            case 301:
            {
                reason = "Moved Permanently";
            }

            break;

            case 302:
            {
                reason = "Found";
            }

            break;

            case 303:
            {
                reason = "See Other";
            }

            break;

            case 304:
            {
                reason = "Not Modified";
            }

            break;

            case 305:
            {
                reason = "Use Proxy";
            }

            break;

            case 307:
            {
                reason = "Temporary Redirect";
            }

            break;

            // Client erros 4xx

            case 400:
            {
                reason = "Bad Request";
            }

            break;

            case 401:
            {
                reason = "Unauthorized";
            }

            break;

            case 402:
            {
                reason = "Payment Required";
            }

            break;

            case 403:
            {
                reason = "Forbidden";
            }

            break;

            case 404:
            {
                reason = "Not Found";
            }

            break;

            case 405:
            {
                reason = "Method Not Allowed";
            }

            break;

            case 406:
            {
                reason = "Not Acceptable";
            }

            break;

            case 407:
            {
                reason = "Proxy Authentication Required";
            }

            break;

            case 408:
            {
                reason = "Request Time-out";
            }

            break;

            case 409:
            {
                reason = "Conflict";
            }

            break;

            case 410:
            {
                reason = "Gone";
            }

            break;

            case 411:
            {
                reason = "Length Required";
            }

            break;

            case 412:
            {
                reason = "Precondition Failed";
            }

            break;

            case 413:
            {
                reason = "Request Entity Too Large";
            }

            break;

            case 414:
            {
                reason = "Request-URI Too Large";
            }

            break;

            case 415:
            {
                reason = "Unsupported Media Type";
            }

            break;

            case 416:
            {
                reason = "Requested range not satisfiable";
            }

            break;

            case 417:
            {
                reason = "Expectation Failed";
            }

            break;

            // Server erros

            case 500:
            {
                reason = "Internal Server Error";
            }

            break;

            case 501:
            {
                reason = "Not Implemented";
            }

            break;

            case 502:
            {
                reason = "Bad Gateway";
            }

            break;

            case 503:
            {
                reason = "Service Unavailable";
            }

            break;

            case 504:
            {
                reason = "Gateway Time-out";
            }

            break;

            case 505:
            {
                reason = "HTTP Version not supported";
            }

            break;

        }

        stringBuilder.append(reason).append("\r\n");

        String line = stringBuilder.toString();

        // EncodingUtils.getAsciiBytes converts with US-ASCII, so characters outside ASCII in a
        // code, header or cookie do not survive unchanged.
        lineBytes = EncodingUtils.getAsciiBytes(line);

        byteArrayBuffer.append(lineBytes, 0, lineBytes.length);

        for(Object key: headers.keySet())
        {
            // The comparison ignores case, so a status stored as "Code" or "CODE" is also kept out
            // of the header lines.
            if(!((String)key).equalsIgnoreCase("code"))
            {
                String value = (String)headers.get(key);

                line = key + ": " + value + "\r\n";

                lineBytes = EncodingUtils.getAsciiBytes(line);

                byteArrayBuffer.append(lineBytes, 0, lineBytes.length);
            }
        }

        for(Object key: cookies.keySet())
        {
            Cookie cookie = (Cookie)cookies.get(key);

            // The name and value are form-URL-encoded, so a ';', '=' or space inside them cannot
            // break the attribute syntax; for example, "a b" is written as "a+b". Domain and path
            // are appended as they are.
            line = "Set-Cookie: " + URLEncoder.encode(cookie.name) + "=" + URLEncoder.encode(cookie.value);

            // An empty domain or path is left out. Both fields must be non-null, because length()
            // is called on them.
            if(cookie.domain.length() > 0)
            {
                line += "; domain=" + cookie.domain;
            }

            if(cookie.path.length() > 0)
            {
                line += "; path=" + cookie.path;
            }

            // Max-Age is written only for positive values, so zero or a negative age gives a
            // cookie with no lifetime attribute at all.
            if(cookie.maxAge > 0)
            {
                line += "; Max-Age=" + cookie.maxAge;
            }

            line += "\r\n";

            lineBytes = EncodingUtils.getAsciiBytes(line);

            byteArrayBuffer.append(lineBytes, 0, lineBytes.length);
        }

        // This CRLF ends the head; any body bytes must be sent after the returned array.
        lineBytes = EncodingUtils.getAsciiBytes("\r\n");

        byteArrayBuffer.append(lineBytes, 0, lineBytes.length);

        return byteArrayBuffer.toByteArray();
    }
}
