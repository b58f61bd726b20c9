/*
 * Holds the state of one client connection, shared between ClientRunnable and the request handler.
 * start runs ClientRunnable on a new thread, which fills request and sets response, output and
 * params before calling the handler. The handler answers through writeChunk or sendStream. Every
 * response uses chunked encoding: headers are sent once, on the first chunk, and ClientRunnable
 * writes the final empty chunk.
 */
package com.BrariVia.LazyDroidServer;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.EncodingUtils;

public final class ClientSession {
	private final String logTag = "CLIENT_HTTP";
	public HttpServer handler;
	public Socket socket;
	public RequestParser request;
	public HttpResponseBuilder response;
	public ParamMap params;
	public int requestIndex = 0;
	OutputStream output;
	boolean keepAlive = false, ready = true;
	/**
	 * readBuffer takes raw socket reads, chunkBuffer is reused by writeRangedStream, and
	 * requestBuffer accumulates the current request's headers and body.
	 */
	byte[] readBuffer = new byte[8192];
	byte[] chunkBuffer = new byte[8192];
	ByteArrayBuffer requestBuffer = new ByteArrayBuffer(
			8192);
	public final String prefix = "";
	private Thread worker;
	public boolean headersSent = false;

	public ClientSession(Socket s, HttpServer handler) {
		this.socket = s;
		this.handler = handler;
	}

	public final void start() {
		worker = new Thread(new ClientRunnable(this));
		worker.start();
	}

	// SEND A DYNAMIC CONTENT FROM AN INPUTSTREAM USING CHUNKED ENCODING
	public final void sendStream(InputStream is, String contentType)
			throws IOException {
		// Any Range header on the request applies here too, and the stream is closed when this
		// returns.
		writeRangedStream(is, contentType);
	}

	public final void writeChunk(byte[] buffer) {
		writeChunk(buffer, buffer.length);
	}

	// SEND A CHUNK OF DATA TO THE CLIENT
	public final void writeChunk(byte[] buffer, int length) {
		try {
			if (!headersSent)
				sendHeaders();

			output.write(EncodingUtils.getAsciiBytes(Integer
					.toHexString(length) + "\r\n"));
			output.write(buffer, 0, length);
			output.write(EncodingUtils.getAsciiBytes("\r\n"));
			output.flush();
		} catch (Exception e) {
			throw sneakyThrow(e);
		}
	}

	// SEND THE HEADERS; FAILS IF THEY WERE ALREADY SENT
	public final void sendHeaders() {
		try {
			// Headers can go out only once per request, and ClientRunnable resets the flag before
			// each new request.
			if (headersSent)
				throw new Exception("Headers Already Sent");
			headersSent = true;

			// These headers are replaced below: length is never sent because the body is chunked,
			// and the connection headers follow secureMode.
			if (this.response.headers.containsKey("Connection"))
				this.response.headers.remove("Connection");

			if (this.response.headers.containsKey("Keep-Alive"))
				this.response.headers.remove("Keep-Alive");

			if (this.response.headers.containsKey("Content-Length"))
				this.response.headers.remove("Content-Length");

			if (!this.response.headers.containsKey("code"))
				this.response.headers.put("code", "200");

			// OPTIONS requests get a default Allow list unless the handler set one.
			if (!this.response.headers.containsKey("Allow")
					&& this.request.headers.get("method").equalsIgnoreCase(
							"OPTIONS"))
				this.response.headers.put("Allow",
						"GET,HEAD,POST,OPTIONS,TRACE");

			this.response.headers.put("Date",
					new SimpleDateFormat("EEE', 'dd' 'MMM' 'yyyy' 'HH:mm:ss' 'Z", Locale.US).format(new Date()).toString());
			this.response.headers.put("Server", ("LazyDroid Server 1.0"));
			this.response.headers.put("Transfer-Encoding", ("chunked"));
			// The timeout is in whole seconds. For example, readTimeoutMs 15000 gives
			// "timeout=15".
			if (AppSettings.secureMode) {
				this.response.headers.put("Keep-Alive",
						("timeout=" + AppSettings.readTimeoutMs / 1000));
				this.response.headers.put("Connection", ("Keep-Alive"));
			} else
				this.response.headers.put("Connection", ("Close"));

			output.write(this.response.toBytes());
		} catch (Exception e) {
			throw sneakyThrow(e);
		}
	}

	// STREAM A FILE, HONOURING THE RANGE HEADER
	public final void writeRangedStream(InputStream input, String contentType)
			throws IOException {
		// -1 means that bound was not given. Both at -1 means no range and status 200, otherwise
		// 206.
		int start = -1;
		int finish = -1;

		if (request.headers.containsKey("range")
				&& request.headers.get("range").length() > ("bytes=")
						.length()) {

			// "bytes=100-199" gives start 100 and finish 199. "bytes=100-" splits to one element,
			// so finish stays -1. "bytes=-500" leaves start at -1 and finish at 500.
			String[] range = request.headers.get("range")
					.substring(("bytes=").length()).split("-");
			if (range[0].length() > 0)
				start = Integer.parseInt(range[0]);
			if (range.length > 1) {
				finish = Integer.parseInt(range[1]);
			}
		}

		response.headers.put("code",
				(start == -1 && finish == -1) ? "200" : "206");
		response.headers.put("Content-Type", contentType + ";");

		int length;

		// The total size is taken from input.available(). Example suffix range: with 1000 bytes
		// available and finish 500, start becomes 500, finish becomes 999 and length is 500.
		if (start == -1 && finish == -1) {
			length = input.available();
		} else if (start != -1 && finish == -1) {
			length = input.available() - start;
			response.headers.put("Content-Range", "bytes " + start + "-"
					+ (input.available() - 1) + "/" + input.available());
		} else if (start == -1 && finish != -1) {
			// a suffix range: the last finish bytes
			start = Math.max(0, input.available() - finish);
			finish = input.available() - 1;
			length = finish - start + 1;
			response.headers.put("Content-Range", "bytes " + start + "-"
					+ finish + "/" + input.available());
		} else {
			length = finish - start + 1;
			response.headers.put("Content-Range", "bytes " + start + "-"
					+ finish + "/" + input.available());
		}
		response.headers.put("Content-Lenght", length + ";");
		Arrays.fill(chunkBuffer, (byte) 0);
		try {
			if (start != -1)
				input.skip(start);
			int i = 0, count = 0;
			// With a finish bound, each read asks for at most the remaining bytes. Example: start
			// 100 and finish 199 reads 100 bytes, after which 100 + 100 > 199 ends the loop.
			do {
				if (finish == -1) {
					i = input.read(chunkBuffer, 0, chunkBuffer.length);
				} else {
					if (finish - start + 1 - count > chunkBuffer.length)
						i = input.read(chunkBuffer, 0, chunkBuffer.length);
					else
						i = input.read(chunkBuffer, 0, finish - start + 1 - count);
				}
				if (i == -1) {
					break;
				}
				writeChunk(chunkBuffer, i);
				count += i;

			} while (finish == -1
					|| start + count <= finish);
			if (input.available() > 0)
				Log.d(logTag, "File not completely sent. Still avaiable : "
						+ input.available());
		} finally {
			input.close();
		}
	}

	// RETHROWS A CHECKED EXCEPTION WITHOUT DECLARING IT
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The unchecked cast lets a checked exception escape methods that do not declare it. The
		// return type only allows callers to write "throw sneakyThrow(e)".
		throw (T) thrown;
	}

}
