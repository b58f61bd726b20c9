/*
 * Parses HTTP request bodies: parseUrlEncoded turns key=value pairs joined by '&' into a map, and
 * parseMultipart walks a multipart body, putting plain fields into postParams and writing file
 * parts to temporary files recorded in uploadedFiles. parseMultipart adds to the existing maps, so
 * repeated calls merge their results; queryParams, cookies and headers are not filled by either
 * method here.
 */
package com.BrariVia.LazyDroidServer;

import com.BrariVia.LazyDroidServer.Helpers.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLDecoder;
import java.util.HashMap;

import org.apache.http.util.EncodingUtils;

public final class RequestParser {
	public HashMap<String, String> postParams = new HashMap<String, String>();
	public HashMap<String, String> queryParams = new HashMap<String, String>();
	public HashMap<String, Cookie> cookies = new HashMap<String, Cookie>();
	public HashMap<String, String> headers = new HashMap<String, String>();
	public HashMap<String, UploadedFile> uploadedFiles = new HashMap<String, UploadedFile>();

	public static HashMap parseUrlEncoded(byte[] buffer, int offset, int len) {
		HashMap toReturn = new HashMap();
		String curKey = "";

		// Mode 0 collects a key up to '=', mode 1 a value up to '&', and the last byte of the
		// range also ends the current token. "a=1&b=2" gives a=1 and b=2; a key with no value,
		// such as "a=" or a trailing "c", is decoded but never stored, and a repeated key keeps
		// its last value.
		int curMode = 0;
		int curStart = offset;
		for (int i = offset; i < offset + len; i++) {
			if (curMode == 0) {
				if ((buffer[i] == '=') || (i == offset + len - 1)) {
					int posEq = i;
					int offsetAdd = 0;
					if (i == offset + len - 1 && buffer[i] != '=') {
						offsetAdd = 1;
					}
					curKey = URLDecoder.decode(EncodingUtils.getAsciiString(
							buffer, curStart, posEq - curStart + offsetAdd));
					curStart = i + 1;
					curMode = 1;
				}
			} else if (curMode == 1) {
				if ((buffer[i] == '&') || (i == offset + len - 1)) {
					int posAnd = i;
					int offsetAdd = 0;
					if (i == offset + len - 1 && buffer[i] != '&') {
						offsetAdd = 1;
					}
					toReturn.put(
							curKey,
							URLDecoder.decode(EncodingUtils.getAsciiString(
									buffer, curStart, posAnd - curStart
											+ offsetAdd)));
					curStart = i + 1;
					curMode = 0;
				}
			}
		}

		return toReturn;
	}

	public final void parseMultipart(String boundary, byte[] buffer, int offset,
			int len) throws Exception {
		HashMap tmpHeaders = new HashMap();

		// Modes: 0 looks for the first boundary, 1 reads a header name or the blank line, 2 reads
		// a header value, 3 reads a part body until CRLF plus boundary.
		int curMode = 0;
		int curStart = 0;
		int lastBoundary = boundary.length();
		String lastHeaderKey = "";

		boolean closeParsing = false;

		for (int i = offset; i < offset + len; i++) {
			if (curMode == 0 || curMode == 3) {
				// Try to find a possible boundary
				if (i == offset
						|| (i + 1 < offset + len && buffer[i] == 13 && buffer[i + 1] == 10)) {
					// A boundary counts only at the very start of the range or right after a CRLF
					// (13, 10), and only if it fits in the remaining bytes.
					if (i + lastBoundary + (i != offset ? 2 : 0) <= (offset + len)) {
						int testStart = i;
						if (i != offset) {
							testStart += 2;
						}

						boolean foundBoundary = true;
						for (int j = 0; j < lastBoundary; j++) {
							if ((char) buffer[testStart + j] != boundary
									.charAt(j)) {
								foundBoundary = false;
								break;
							}
						}

						if (foundBoundary) {
							// Two '-' (45) bytes past the boundary, at the positions checked here,
							// stop the scan once the current part is stored.
							if (testStart + lastBoundary + 2 < (offset + len)
									&& buffer[testStart + lastBoundary + 1] == 45
									&& buffer[testStart + lastBoundary + 2] == 45) {
								closeParsing = true;
							}

							// Reaching a boundary from mode 3 stores the part just read, whose
							// body runs from curStart to the CRLF before this boundary; it needs a
							// content-disposition header with a name, or the whole parse fails
							// with an exception.
							if (curMode == 3) {
								// Adding item
								if (!tmpHeaders.containsKey("content-disposition")) {
									throw new Exception(
											"Missing Content Disposition.");
								}

								if (!((HashMap) tmpHeaders
										.get("content-disposition"))
										.containsKey("name")) {
									throw new Exception("Missing name");
								}

								// A filename parameter marks a file part: its body is written to a
								// new temporary file, and the UploadedFile records the filename,
								// the content type (application/octet-stream if absent) and the
								// byte count.
								if (((HashMap) tmpHeaders
										.get("content-disposition"))
										.containsKey("filename")) {
									// File Upload
									// a new file each, even for files of one millisecond
									String filePath = File.createTempFile(
											AppUtils.toFileName(String
													.valueOf(System
															.currentTimeMillis())), "",
											new File("/sdcard/")).getPath();
									FileOutputStream oFos = new FileOutputStream(
											new File(filePath));
									try {
										oFos.write(buffer, curStart, i - curStart);
									} finally {
										oFos.close();
									}

									String fileType = "application/octet-stream";
									if (tmpHeaders.containsKey("content-type")) {
										fileType = (String) ((HashMap) tmpHeaders
												.get("content-type"))
												.get("value");
									}
									UploadedFile uFile = new UploadedFile(
											(String) ((HashMap) tmpHeaders
													.get("content-disposition"))
													.get("filename"), fileType,
											i - curStart, filePath);
									uploadedFiles
											.put((String) ((HashMap) tmpHeaders
													.get("content-disposition"))
													.get("name"), uFile);
								} else {
									// Normal field
									postParams
											.put((String) ((HashMap) tmpHeaders
													.get("content-disposition"))
													.get("name"),
													EncodingUtils
															.getAsciiString(
																	buffer,
																	curStart,
																	i
																			- curStart));
								}
							}

							// Skips the boundary and its CRLF so header parsing begins on the next
							// line within this same loop pass.
							i = testStart + lastBoundary + 2;
							curStart = i;
							tmpHeaders.clear();
							curMode = 1;
						}
					}

					if (closeParsing) {
						break;
					}
				}
			}

			if (curMode == 1) {
				// 58 is ':'; header names are lowercased, and the two bytes after the colon are
				// skipped as ": ".
				if (i < offset + len && buffer[i] == 58) {
					lastHeaderKey = EncodingUtils.getAsciiString(buffer,
							curStart, i - curStart).toLowerCase();
					i += 2;
					curStart = i;
					curMode = 2;
				} else if (i + 1 < offset + len && (buffer[i] == 13)
						&& (buffer[i + 1] == 10)) {
					// A CRLF met while reading a name is the blank line ending the headers, so the
					// body starts after it.
					i += 2;
					curStart = i;
					curMode = 3;
				}
			} else if (curMode == 2) {
				if (i + 1 < offset + len && (buffer[i] == 13)
						&& (buffer[i + 1] == 10)) {
					String lastText = EncodingUtils.getAsciiString(buffer,
							curStart, i - curStart);

					// Parse key-value
					String[] params = lastText.split(";");

					// "form-data; name=\"f\"; filename=\"a.txt\"" becomes value=form-data, name=f,
					// filename=a.txt; parameter keys are trimmed but not lowercased, so lookups
					// must match case exactly.
					HashMap fieldHeaders = new HashMap();
					fieldHeaders.put("value", params[0]);

					if (params.length > 1) {
						for (int o = 1; o < params.length; o++) {
							String[] combined = params[o].split("=");
							if (combined.length != 2) {
								throw new Exception("Wrong key-value for "
										+ lastHeaderKey);
							}

							if (combined[1].startsWith("\"")
									&& combined[1].endsWith("\"")) {
								combined[1] = combined[1].substring(1,
										combined[1].length() - 1);
							}

							fieldHeaders.put(combined[0].trim(), combined[1]);
						}
					}

					tmpHeaders.put(lastHeaderKey, fieldHeaders);

					i += 2;
					curStart = i;
					// Steps back one so the loop's increment lands on the first byte of the next
					// line.
					i--;
					curMode = 1;
				}
			}
		}
	}
}
