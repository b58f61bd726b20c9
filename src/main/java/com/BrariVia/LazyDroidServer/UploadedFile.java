/*
 * Immutable description of one uploaded file: the name and content type sent by the client, its
 * size in bytes, and where its data was written.
 */
package com.BrariVia.LazyDroidServer;

/**
 * A file posted in a multipart request, stored at a temporary path until the request ends.
 */
public final class UploadedFile {
	public final String fileName;
	public final String contentType;
	public final int size;
	public final String tempFilePath;

	public UploadedFile(String fileName, String contentType, int size, String tempFilePath) {
		this.fileName = fileName;
		this.contentType = contentType;
		this.size = size;
		this.tempFilePath = tempFilePath;
	}
}
