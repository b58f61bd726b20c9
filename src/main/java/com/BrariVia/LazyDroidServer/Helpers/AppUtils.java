/*
 * Static helpers with no shared state. They cover pausing a thread, package and device identity,
 * hashing and encoding text, reading HTTP bodies, Java serialization to bytes, and formatting file
 * names, MIME types, dates and HTML. Each method reports failure in its own way: some return a
 * default, some throw, so check the method before relying on an exception.
 */
package com.BrariVia.LazyDroidServer.Helpers;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.BrariVia.LazyDroidServer.LicenseChecker;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * Helpers shared by the service, the dispatchers and the licence check.
 */
public final class AppUtils {

	public static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// An interrupt ends the pause early and is only printed; the method still returns
			// normally.
			e.printStackTrace();
		}
	}

	/** The app's versionName, or "" when the package can't be read. */
	public static String getAppVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return "";
		}
	}

	/** Lower-case hex MD5 of the text's UTF-8 bytes. */
	public static String hashString(String text) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
				// b & 0xff turns the signed byte into 0..255 so each prints as exactly two hex
				// digits; for example -1 gives ff, and the result is always 32 characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			// Reached only if MD5 or UTF-8 is unavailable; callers then see an unchecked
			// exception.
			throw new IllegalStateException(e);
		}
	}

	/** The body of a response as text. */
	public static String readResponse(HttpResponse response) throws Exception {
		// Reads the whole entity, using UTF-8 when the response declares no charset.
		return EntityUtils.toString(response.getEntity(), "UTF-8");
	}

	/** URL-safe Base64 of the text, fit for a query parameter. */
	public static String encodeString(String text) {
		// The bytes use the platform default charset. URL_SAFE swaps + and / for - and _, and
		// NO_PADDING drops the trailing =, so the value needs no escaping.
		return Base64.encodeToString(text.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
	}

	public static String getDeviceIdentifier(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// A null from the settings store becomes an empty string, so callers never receive null.
		return id == null ? "" : id;
	}

	public static String getBuildIdentifier() {
		// The three fields are joined with no separator.
		return Build.MANUFACTURER + Build.MODEL + Build.ID;
	}

	public static void logRequest(Map request) {
		if (request == null)
			return;
		for (Object key : request.keySet()) {
			Log.d("CLIENT_HTTP", key + ": " + request.get(key));
		}
	}

	/** Keeps letters, digits, '.', '-' and '_'; anything else becomes '_'. */
	public static String toFileName(String text) {
		// Example: a/b c.txt becomes a_b_c.txt.
		return text.replaceAll("[^A-Za-z0-9._-]", "_");
	}

	public static byte[] serialize(Object object) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(out);
		oos.writeObject(object);
		// Closing flushes the object stream's buffered bytes into out before they are copied.
		oos.close();
		return out.toByteArray();
	}

	public static Object deserialize(byte[] data) throws Exception {
		ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data));
		try {
			return ois.readObject();
		} finally {
			// Closed in finally whether readObject returns or throws.
			ois.close();
		}
	}

	public static String getMimeType(String path) {
		String type = URLConnection.guessContentTypeFromName(path);
		// Guessed from the file extension only; unknown extensions fall back to the generic binary
		// type.
		return type == null ? "application/octet-stream" : type;
	}

	public static String formatDate(Context context, long time) {
		Date date = new Date(time);
		// Date and time follow the device's locale and 12/24-hour setting, joined by one space.
		return android.text.format.DateFormat.getDateFormat(context).format(date) + " "
				+ android.text.format.DateFormat.getTimeFormat(context).format(date);
	}

	/** Escapes the text for HTML and keeps its line breaks. */
	public static String toHtml(String text) {
		// Escaping comes first so the inserted <br> tags are not escaped. CRLF is replaced before
		// LF so a Windows line ending becomes one <br> with no stray carriage return.
		return TextUtils.htmlEncode(text).replace("\r\n", "<br>").replace("\n", "<br>");
	}

	public static boolean samePhoneNumber(String a, String b) {
		// Uses the platform's loose phone-number comparison.
		return PhoneNumberUtils.compare(a, b);
	}

	/** The purchase's developer payload: the id the app already identifies this device by. */
	public static String getAppKey(Context context) {
		return LicenseChecker.getDeviceId(context);
	}

	/** A contact event's date (yyyy-MM-dd, or --MM-dd without a year) in milliseconds; 0 if unreadable. */
	public static long parseDate(String date) {
		if (date != null) {
			for (String format : new String[] { "yyyy-MM-dd", "--MM-dd" }) {
				try {
					// Each format is tried in order and the first that parses wins. For example,
					// --03-15 fails yyyy-MM-dd and parses as 15 March in the default year 1970, in
					// the default time zone.
					return new SimpleDateFormat(format, Locale.US).parse(date).getTime();
				} catch (Exception e) {
				}
			}
		}
		// Reached for null input or when neither format parses.
		return 0;
	}
}
