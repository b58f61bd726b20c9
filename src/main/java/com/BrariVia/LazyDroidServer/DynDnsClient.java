/*
 * Talks to the DynDNS web service through plain HTTP GETs on one shared client: updateHostname
 * sends the configured hostname and AppSettings.serverName with basic authentication, and
 * fetchPublicIp reads the address the service sees. Both keep their request in lastRequest, and
 * updateHostname leaves a readable outcome in lastResult. Network failures never throw out of
 * either method; they fall back to the string "ERROR".
 */
package com.BrariVia.LazyDroidServer;

import android.util.Base64;
import android.util.Log;

import com.BrariVia.LazyDroidServer.Helpers.AppUtils;

import java.net.URLEncoder;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EncodingUtils;

public final class DynDnsClient {
	/**
	 * Most recent request built by either method, replaced on every call.
	 */
	HttpGet lastRequest;
	HttpClient httpClient;
	public final String tag = "DYNDNS";

	/**
	 * Readable text for the last updateHostname response; it becomes null when the response
	 * matches none of the known codes.
	 */
	String lastResult = "";

	public DynDnsClient() {
		BasicHttpParams params = new BasicHttpParams();
		// Connections give up after 5000 ms and reads after 9500 ms, so a stalled service ends in
		// the "ERROR" fallback.
		HttpConnectionParams.setConnectionTimeout(params, 5000);
		HttpConnectionParams.setSoTimeout(params, 9500);
		httpClient = new DefaultHttpClient(params);

		Log.d(tag, "DynDns class initialized.");
	}

	// Responses containing "ERROR" are returned unchanged
	private static String describeResponse(String response) {
		// Codes are matched by substring and the first hit wins, so a body containing "good"
		// yields "Hostname changed!"; unmatched text yields null.
		String toReturn = response;
		if (!response.contains("ERROR")) {
			if (response.contains("badauth")) {
				toReturn = "Bad authentication, check username and password!";
			} else if (response.contains("badsys")) {
				toReturn = "Bad system parameter, internal error";
			} else if (response.contains("badagent")) {
				toReturn = "Bad agent parameter, internal error!";
			} else if (response.contains("numhost")) {
				toReturn = "Too many or too few hosts found (Server Error)!";
			} else if (response.contains("dnserr")) {
				toReturn = "Dns error: " + response;
			} else if (response.contains("notfqdn")) {
				toReturn = "Hostname malformed!";
			} else if (response.contains("nohost")) {
				toReturn = "Hostname doesn't exists!";
			} else if (response.contains("yours")) {
				toReturn = "Hostname isn't yours!";
			} else if (response.contains("abuse")) {
				toReturn = "IP update abused!";
			} else if (response.contains("nochg")) {
				toReturn = "IP doesn't changed!";
			} else if (response.contains("good")) {
				toReturn = "Hostname changed!";
			} else {
				toReturn = null;
			}
		}
		return toReturn;
	}

	public final boolean updateHostname() {
		String urlToCall = "http://members.dyndns.org/nic/update?hostname="
				+ URLEncoder.encode(AppSettings.dynDnsHostname) + "&myip="
				+ URLEncoder.encode(AppSettings.serverName);

		lastRequest = new HttpGet(urlToCall);
		lastRequest.setHeader("Host", "members.dyndns.org");
		lastRequest.setHeader("User-Agent", "Android DDNS updater");
		lastRequest.setHeader("Connection", "close");
		lastRequest.setHeader(
				"Authorization",
				"Basic "
						+ Base64.encodeToString(
								EncodingUtils.getAsciiBytes(AppSettings.dynDnsUsername
										+ ":" + AppSettings.dynDnsPassword), Base64.NO_WRAP));
		// Stays "ERROR" if the request or reading throws; describeResponse passes it through
		// unchanged and the final check counts it as failure.
		String responseStr = "ERROR";
		try {
			responseStr = AppUtils.readResponse(httpClient.execute(lastRequest));
		} catch (Exception e) {
		}

		Log.d(tag, "RESPONSE : " + responseStr + "\t- EXTENDED: "
				+ describeResponse(responseStr));
		lastResult = describeResponse(responseStr);
		// Both a changed address ("good") and an unchanged one ("nochg") count as success.
		return responseStr.contains("good") || responseStr.contains("nochg");
	}

	public final String fetchPublicIp() {
		lastRequest = new HttpGet("http://checkip.dyndns.com/");
		lastRequest.setHeader("User-Agent", "Android DDNS updater");

		String toReturn = "ERROR";
		try {
			String responseStr = AppUtils
					.readResponse(httpClient.execute(lastRequest));
			// Keeps the text after the fixed page prefix up to the last closing body tag; if that
			// tag is missing, substring throws and "ERROR" is returned.
			toReturn = responseStr.substring(
					"<html><head><title>Current IP Check</title></head><body>Current IP Address: "
							.length(), responseStr.lastIndexOf("</body>"))
					.trim();
			Log.d(tag, "CURRENT IP FROM DYNDNS SERVICE: " + toReturn);
		} catch (Exception e) {
		}
		return toReturn;
	}
}
