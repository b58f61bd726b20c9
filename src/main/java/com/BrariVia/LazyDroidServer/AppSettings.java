/*
 * Holds the app's settings as mutable static fields shared by the whole process, so every reader
 * sees whatever was last loaded or assigned. loadSettings fills them from the "Settings"
 * preferences file and marks the class initialized; saveSettings writes a subset back. Both finish
 * by passing useRootForFileManager through updateRootFlag. Purchase state is kept apart in a
 * "transaction_status" file: saveTransactionState or saveTransactionComplete write it, and
 * loadTransactionState reads it back into a TransactionStatus.
 */
package com.BrariVia.LazyDroidServer;

import android.content.Context;
import android.content.SharedPreferences;

import com.BrariVia.LazyDroidServer.Helpers.AppUtils;

public final class AppSettings {

	public static String localAddress;

	// Server settings
	public static boolean initialized = false;
	public static boolean enabled = false;
	public static final String[] defaultIndexFiles = { "index.html",
	"index.htm" };

	public static String externalBasePath = "/sdcard/";

	public static boolean secureMode = false;

	public static int maxRetries = 10;
	public static int readTimeoutMs = 4000;
	/**
	 * Count of open client connections; ServerLoop stalls before accepting while this exceeds
	 * maxConnections.
	 */
	public static int openConnections = 0;
	public static int maxConnections = 20;

	public static String serverName = "";

	/**
	 * Default listening port, replaced by the stored "port" value when loadSettings finds one.
	 */
	public static int port = 8080;

	// Server configurations
	public static String username = "";
	public static String password = "";

	public static boolean keepWifiOn = true;
	public static boolean wakeLock = true;
	public static boolean startAtBoot = false;
	public static boolean keepConnectionAliveWithPing = false;
	/** Where PingTask sends its packets; the system property lazydroid.ping.host points it elsewhere. */
	public static String pingHost = System.getProperty("lazydroid.ping.host", "8.8.8.8");

	public static boolean useSmsTimeFix = false;
	public static boolean useNotificationSound = false;

	// Dyndns
	public static String dynDnsUsername = "";
	public static String dynDnsPassword = "";
	public static String dynDnsHostname = "";
	public static boolean useDynDns = false;

	/**
	 * While this is true, updateRootFlag forces useRootForFileManager to false whatever was
	 * stored.
	 */
	public static boolean rootDisabled = true;
	public static boolean debugLogging = false;

	/**
	 * Version string read by loadSettings from "currentVersion"; it is "NOVERSION" when nothing
	 * has been saved yet.
	 */
	public static String storedVersion = "";
	public static boolean versionChanged = false;
	public static boolean useRootForFileManager = true;
	public static boolean showFilesListInPersonalWebServer = true;

	public static boolean forceDynDnsOnWifi = false;

	public static boolean sendErrorMail = true;



	public static int displayWidth = 0;
	public static int displayHeight = 0;


	/**
	 * Writes credentials, port, feature flags, the file base path and DynDNS details, plus the
	 * running app version, so the next load sees no version change. Fields outside that set, such
	 * as pingHost or maxConnections, are not stored.
	 */
	public static final void saveSettings(Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences(
				"Settings", 0).edit();
		editor.putString("username", username);
		editor.putString("password", password);
		editor.putInt("port", port);
		editor.putBoolean("useSmsTimeFix", useSmsTimeFix);
		editor.putBoolean("keepWifiOn", keepWifiOn);
		editor.putBoolean("wakeLock", wakeLock);
		editor.putBoolean("startAtBoot", startAtBoot);
		editor.putBoolean("keepConnectionAliveWithPing",
				keepConnectionAliveWithPing);
		editor.putBoolean("useNotificationSound", useNotificationSound);
		editor.putBoolean("showFilesListInPersonalWebServer",
				showFilesListInPersonalWebServer);
		editor.putBoolean("useRootForFileManager", useRootForFileManager);
		editor.putString("externalFileDispatcherBasePath", externalBasePath);
		editor.putBoolean("sendErrorMail", sendErrorMail);
		editor.putString("currentVersion", AppUtils.getAppVersion(context));

		// Dyn Hostname
		editor.putString("ddUsername", dynDnsUsername);
		editor.putString("ddPassword", dynDnsPassword);
		editor.putString("ddHostname", dynDnsHostname);
		editor.putBoolean("useDynDns", useDynDns);

		// commit writes synchronously, so the values are on disk when this returns.
		editor.commit();

		// Runs after the write, so the stored useRootForFileManager keeps the user's choice while
		// the in-memory flag is forced off if root is disabled.
		updateRootFlag();
	}

	/**
	 * ts.purchaseState must be non-null, since toString is called on it.
	 */
	public static final void saveTransactionState(Context context,
			TransactionStatus ts) {
		SharedPreferences.Editor editor = context.getSharedPreferences("transaction_status", 0)
		.edit();
		editor.putString("orderId", ts.orderId);
		editor.putString("purchaseState", ts.purchaseState.toString());
		editor.putBoolean("transactionComplete", ts.transactionComplete);

		editor.commit();
	}

	public static final void saveTransactionComplete(Context context,
			boolean transactionComplete) {
		SharedPreferences.Editor editor = context.getSharedPreferences("transaction_status", 0)
		.edit();
		editor.putBoolean("transactionComplete", transactionComplete);

		editor.commit();
	}

	public static boolean hasUsername() {
		return !username.equals("");
	}

	private static void updateRootFlag() {
		// Example: with the default rootDisabled true, true && !true gives false, so the file
		// manager does not use root until rootDisabled is cleared.
		useRootForFileManager = useRootForFileManager && !rootDisabled;
	}

	/**
	 * When a key is absent, the field falls back either to its current value (username, password,
	 * port, base path, DynDNS strings) or to the fixed default written in the call.
	 */
	public static final void loadSettings(Context context) {

		initialized = true;

		SharedPreferences settings = context.getSharedPreferences(
				"Settings", 0);

		storedVersion = settings.getString("currentVersion", "NOVERSION");
		// Compared without regard to case; a first run with no saved version reads "NOVERSION" and
		// so reports a change.
		if (!storedVersion.equalsIgnoreCase(AppUtils.getAppVersion(context))) {
			versionChanged = true;
		} else {
			versionChanged = false;
		}

		username = settings.getString("username", username);
		password = settings.getString("password", password);
		port = settings.getInt("port", port);
		useSmsTimeFix = settings.getBoolean("useSmsTimeFix", false);
		keepWifiOn = settings.getBoolean("keepWifiOn", true);
		wakeLock = settings.getBoolean("wakeLock", true);
		startAtBoot = settings.getBoolean("startAtBoot", false);
		useNotificationSound = settings.getBoolean("useNotificationSound",
		false);
		keepConnectionAliveWithPing = settings.getBoolean(
				"keepConnectionAliveWithPing", false);
		// Falls back to false when unset, although the field itself starts out true.
		showFilesListInPersonalWebServer = settings.getBoolean(
				"showFilesListInPersonalWebServer", false);

		externalBasePath = settings.getString(
		"externalFileDispatcherBasePath", externalBasePath);
		useRootForFileManager = settings.getBoolean("useRootForFileManager",
		false);
		sendErrorMail = settings.getBoolean("sendErrorMail", true);

		// Dyn Hostname
		dynDnsHostname = settings.getString("ddHostname", dynDnsHostname);
		dynDnsUsername = settings.getString("ddUsername", dynDnsUsername);
		dynDnsPassword = settings.getString("ddPassword", dynDnsPassword);
		useDynDns = settings.getBoolean("useDynDns", false);


		updateRootFlag();
	}

	/**
	 * Missing keys yield an empty order id, an empty purchase state and false, so a fresh install
	 * gets a blank, incomplete status rather than null.
	 */
	public static final TransactionStatus loadTransactionState(Context context) {

		SharedPreferences settings = context.getSharedPreferences(
		"transaction_status", 0);

		String oid = settings.getString("orderId", "");
		String ps = settings.getString("purchaseState", "");
		boolean tc = settings.getBoolean("transactionComplete", false);

		TransactionStatus ts = new TransactionStatus(oid, ps, tc);
		return ts;
	}
}
