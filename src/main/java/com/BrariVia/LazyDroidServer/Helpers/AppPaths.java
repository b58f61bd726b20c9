package com.BrariVia.LazyDroidServer.Helpers;

/**
 * Folders the app installs into.
 */
public final class AppPaths {
	/** Where MainActivity.initialize copies the native libraries, ending with '/'. */
	public static String libraryPath = "";
}
