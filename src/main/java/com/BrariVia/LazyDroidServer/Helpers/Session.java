/*
 * Serializable session record holding a fixed id plus a mutable map of named attributes.
 */
package com.BrariVia.LazyDroidServer.Helpers;

import java.io.Serializable;
import java.util.HashMap;

/**
 * One browser's session, kept across requests by its cookie.
 */
public final class Session implements Serializable {
	private static final long serialVersionUID = 1L;

	public final String id;
	/**
	 * The values must also be serializable for the session to be written out with Java
	 * serialization.
	 */
	public HashMap<String, Object> attributes = new HashMap<String, Object>();

	public Session(String id) {
		this.id = id;
	}
}
