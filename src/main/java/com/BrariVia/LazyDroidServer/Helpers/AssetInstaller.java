/*
 * Copies the asset tree under www into the app's private files directory, recursing through
 * folders. On success it records the copy's absolute path in AppSettings.localAddress. Any failure
 * is logged and reported, and localAddress then keeps its previous value.
 */
package com.BrariVia.LazyDroidServer.Helpers;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.BrariVia.LazyDroidServer.AppSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Copies the web client out of the app's assets (folder www) into the app's storage, where
 * LocalFileDispatcher serves it from.
 */
public final class AssetInstaller {

	private final Context context;

	public AssetInstaller(Context context) {
		this.context = context;
	}

	public void installAssets() {
		File target = new File(context.getFilesDir(), "www");
		try {
			copy(context.getAssets(), "www", target);
			// Set only after the whole tree has been copied.
			AppSettings.localAddress = target.getAbsolutePath();
		} catch (Exception e) {
			Log.d("ASSET_INSTALLER", "Can't install the web client");
			CrashReporter.reportException(context, e);
		}
	}

	private static void copy(AssetManager assets, String path, File target) throws Exception {
		String[] children = assets.list(path);
		// The asset list is empty for a file, so an empty or null list means the path is copied as
		// a file.
		if (children != null && children.length > 0) {
			target.mkdirs();
			for (String child : children) {
				copy(assets, path + "/" + child, new File(target, child));
			}
			return;
		}
		InputStream input = assets.open(path);
		FileOutputStream output = new FileOutputStream(target);
		byte[] buffer = new byte[8192];
		int len;
		// Copies in 8 KiB chunks until read reports end of stream; an existing target file is
		// overwritten.
		while ((len = input.read(buffer)) > 0) {
			output.write(buffer, 0, len);
		}
		input.close();
		output.close();
	}
}
