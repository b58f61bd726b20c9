/*
 * Plain mutable holder for one cookie; the no-argument constructor leaves path empty, while the
 * named constructors set path to "/", domain empty and maxAge 0 unless passed.
 */
package com.BrariVia.LazyDroidServer;

public final class Cookie {
	public String name;
	public String value;
	public String domain;
	public String path;
	public int maxAge;

	public Cookie() {
		name = "";
		value = "";
		domain = "";
		path = "";
		maxAge = 0;
	}

	public Cookie(String name, String value) {
		this.name = name;
		this.value = value;
		domain = "";
		path = "/";
		maxAge = 0;
	}

	public Cookie(String name, String value, int maxAge) {
		this.name = name;
		this.value = value;
		domain = "";
		path = "/";
		this.maxAge = maxAge;
	}
}
