/*
 * Alert dialog with a title and an Ok button that shows a file from the app's assets in a
 * scrolling WebView.
 */
package com.BrariVia.LazyDroidServer;

import android.app.AlertDialog;
import android.content.Context;
import android.webkit.WebView;

public final class AssetDialog extends AlertDialog {

	public AssetDialog(Context c, final String assetName, String title) {
		super(c);

		this.setTitle(title);
		this.setButton("Ok", new DismissListener(this));

		String url = "file:///android_asset/" + assetName;
		WebView webView = new WebView(c);
		webView.setVerticalScrollBarEnabled(true);
		webView.loadUrl(url);
		webView.setPadding(5, 5, 5, 5);

		this.setView(webView);
	}

	public AssetDialog(Context c, String assetName, String title, byte marker) {
		this(c, assetName, title);
	}

}
