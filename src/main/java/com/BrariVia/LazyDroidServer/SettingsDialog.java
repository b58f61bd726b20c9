/*
 * Builds the settings screen entirely in code as a vertical column of labels, text fields and
 * check boxes inside a scroll view, each pre-filled from the static AppSettings values when the
 * dialog is constructed. The widgets are package-private fields because SaveSettingsListener,
 * attached to the Ok button, reads them back into AppSettings and saves; Cancel only closes the
 * dialog. A new setting needs both its widget here and a matching copy-back line in that listener.
 */
package com.BrariVia.LazyDroidServer;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Html;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public final class SettingsDialog extends AlertDialog {
	/**
	 * Context used to create every view; SaveSettingsListener also uses it for its alert and for
	 * saving.
	 */
	Context context;
	/**
	 * Passed to SaveSettingsListener, which calls requestStatus on it when dynamic DNS is enabled.
	 */
	MainActivity activity;

	/**
	 * deviceIdLabel is display-only; no setting is read back from it.
	 */
	TextView deviceIdLabel, usernameLabel;
	EditText usernameField;
	TextView passwordLabel;
	EditText passwordField;
	TextView portLabel;
	EditText portField;
	/**
	 * Each box is initialised from, and saved back to, one boolean in AppSettings.
	 */
	CheckBox keepWifiOn, wakeLock, startAtBoot, keepAliveWithPing,
			useSmsTimeFix, useDesktopSound, sendErrorReports,
			listFilesWhenNoIndex;

	TextView baseFolderLabel;
	EditText baseFolderField;

	TextView dynDnsUsernameLabel;
	EditText dynDnsUsernameField;
	TextView dynDnsPasswordLabel;
	EditText dynDnsPasswordField;
	TextView hostNameLabel;
	EditText hostNameField;
	CheckBox useDynDns, forceDynDnsOnWifi;

	public SettingsDialog(Context context, MainActivity activity) {
		super(context);
		this.context = context;
		this.activity = activity;

		setTitle("General Settings");
		// Ok saves through SaveSettingsListener; Cancel closes the dialog without touching
		// AppSettings.
		setButton(AlertDialog.BUTTON_POSITIVE, "Ok", new SaveSettingsListener(
				this, activity));
		setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel",
				new CancelClickListener(this));

		// One vertical column; views appear in the order they are added below.
		LinearLayout mLayout = new LinearLayout(this.context);
		mLayout.setOrientation(LinearLayout.VERTICAL);
		mLayout.setGravity(Gravity.CENTER_VERTICAL);

		TextView mainTitle = new TextView(this.context);
		mainTitle.setText(Html.fromHtml("<strong>LazyDroid Settings</strong>"));
		mainTitle.setGravity(Gravity.CENTER);
		// Padding is in pixels: 5 above the title and 15 below.
		mainTitle.setPadding(0, 5, 0, 15);
		mLayout.addView(mainTitle);

		deviceIdLabel = new TextView(this.context);
		deviceIdLabel.setText("DeviceID: "
				+ LicenseChecker.getDeviceId(this.context));
		deviceIdLabel.setGravity(Gravity.LEFT);
		mLayout.addView(deviceIdLabel);

		usernameLabel = new TextView(this.context);
		usernameLabel.setText("Username:");
		usernameLabel.setGravity(Gravity.LEFT);
		mLayout.addView(usernameLabel);

		// Pre-filled with the current username; saved back trimmed, so surrounding spaces are
		// dropped.
		usernameField = new EditText(this.context);
		usernameField.setText(AppSettings.username);
		usernameField.setGravity(Gravity.LEFT);
		mLayout.addView(usernameField);

		// password
		passwordLabel = new TextView(this.context);
		passwordLabel.setText("Password:");
		passwordLabel.setGravity(Gravity.LEFT);
		mLayout.addView(passwordLabel);

		// Masked both by the password input type and by the explicit transformation method.
		passwordField = new EditText(this.context);
		passwordField
				.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		passwordField.setTransformationMethod(PasswordTransformationMethod
				.getInstance());
		passwordField.setText(AppSettings.password);
		passwordField.setGravity(Gravity.LEFT);
		mLayout.addView(passwordField);

		// port
		portLabel = new TextView(this.context);
		portLabel.setText("Port:");
		portLabel.setGravity(Gravity.LEFT);
		mLayout.addView(portLabel);

		portField = new EditText(this.context);
		// The port is an int setting, shown here as text and parsed back, with range checking, on
		// save.
		portField.setText(String.valueOf(AppSettings.port));
		portField.setGravity(Gravity.LEFT);
		mLayout.addView(portField);

		// keep wifi on
		keepWifiOn = new CheckBox(this.context);
		// Saved as AppSettings.keepWifiOn; if the server service is running, saving also refreshes
		// its Wi-Fi lock.
		keepWifiOn.setText("Keep Wifi On (Drains Battery)");
		keepWifiOn.setGravity(Gravity.CENTER);
		keepWifiOn.setChecked(AppSettings.keepWifiOn);
		mLayout.addView(keepWifiOn);

		// wake lock
		wakeLock = new CheckBox(this.context);
		// Same pattern for AppSettings.wakeLock and the service's wake lock.
		wakeLock.setText("Wake Lock (Drains Battery)");
		wakeLock.setGravity(Gravity.CENTER);
		wakeLock.setChecked(AppSettings.wakeLock);
		mLayout.addView(wakeLock);

		// startAtBoot
		startAtBoot = new CheckBox(this.context);
		startAtBoot.setText("Start LazyDroid at Boot");
		startAtBoot.setGravity(Gravity.CENTER);
		startAtBoot.setChecked(AppSettings.startAtBoot);
		mLayout.addView(startAtBoot);

		// Keep Alive With Ping
		keepAliveWithPing = new CheckBox(this.context);
		// Saved to AppSettings.keepConnectionAliveWithPing, a name that differs from the field.
		keepAliveWithPing
				.setText("Keep connection alive with ping (use for 2g/3g)");
		keepAliveWithPing.setGravity(Gravity.CENTER);
		keepAliveWithPing.setChecked(AppSettings.keepConnectionAliveWithPing);
		mLayout.addView(keepAliveWithPing);

		// Use Sms Time Fix
		useSmsTimeFix = new CheckBox(this.context);
		useSmsTimeFix.setText("Use Sms Time Fix");
		useSmsTimeFix.setGravity(Gravity.CENTER);
		useSmsTimeFix.setChecked(AppSettings.useSmsTimeFix);
		mLayout.addView(useSmsTimeFix);

		// Desktop's sound notification
		useDesktopSound = new CheckBox(this.context);
		// Saved to AppSettings.useNotificationSound, not a setting named after this field.
		useDesktopSound.setText("Use Desktop Notification Sound");
		useDesktopSound.setGravity(Gravity.CENTER);
		useDesktopSound.setChecked(AppSettings.useNotificationSound);
		mLayout.addView(useDesktopSound);

		// Send error report
		sendErrorReports = new CheckBox(this.context);
		// Saved to AppSettings.sendErrorMail.
		sendErrorReports
				.setText("Automatically send reports for error (help for debugging errors).");
		sendErrorReports.setGravity(Gravity.CENTER);
		sendErrorReports.setChecked(AppSettings.sendErrorMail);
		mLayout.addView(sendErrorReports);

		// Show files in personal webserver
		listFilesWhenNoIndex = new CheckBox(this.context);
		listFilesWhenNoIndex
				.setText("List files in personal web server if index.html is not found");
		listFilesWhenNoIndex.setGravity(Gravity.CENTER);
		listFilesWhenNoIndex
				.setChecked(AppSettings.showFilesListInPersonalWebServer);
		mLayout.addView(listFilesWhenNoIndex);

		// base path
		baseFolderLabel = new TextView(this.context);
		// The address is built once from serverName and the port in effect at construction;
		// editing the port field does not change it until the dialog is built again.
		baseFolderLabel
				.setText(Html
						.fromHtml("Base folder for Personal Web Server:<br /><small>Personal Web Server can be reached from<br />http://"
								+ AppSettings.serverName
								+ ":"
								+ AppSettings.port + "/Services/Personal/</small>"));
		baseFolderLabel.setGravity(Gravity.LEFT);
		mLayout.addView(baseFolderLabel);

		// Saved trimmed as AppSettings.externalBasePath.
		baseFolderField = new EditText(this.context);
		baseFolderField.setText(AppSettings.externalBasePath);
		baseFolderField.setGravity(Gravity.LEFT);
		mLayout.addView(baseFolderField);

		// Dynamic Dns Settings
		TextView dynDnsTitle = new TextView(this.context);
		dynDnsTitle.setText(Html
				.fromHtml("<strong>Dynamic DNS Settings</strong>"));
		dynDnsTitle.setGravity(Gravity.CENTER);
		dynDnsTitle.setPadding(0, 20, 0, 20);
		mLayout.addView(dynDnsTitle);

		TextView dynDnsSubTitle = new TextView(this.context);
		dynDnsSubTitle
				.setText(Html
						.fromHtml("<b>Dynamic DNS</b> is a network service that provides the capability for a networked device to have a fixed hostname (such as hostname.dyndns.org) for a device with a variable ip address.<br />See dyndns.com to know more.<br /><small>DynDns.com, DynDns.org are trademarks of Dynamic Network Services Inc. (\"Dyn Inc.\")</small>"));
		dynDnsSubTitle.setGravity(Gravity.CENTER);
		dynDnsSubTitle.setPadding(0, 15, 0, 15);
		mLayout.addView(dynDnsSubTitle);

		dynDnsUsernameLabel = new TextView(this.context);
		dynDnsUsernameLabel.setText("Username DynDns:");
		dynDnsUsernameLabel.setGravity(Gravity.LEFT);
		mLayout.addView(dynDnsUsernameLabel);

		dynDnsUsernameField = new EditText(this.context);
		dynDnsUsernameField.setText(AppSettings.dynDnsUsername);
		dynDnsUsernameField.setGravity(Gravity.LEFT);
		mLayout.addView(dynDnsUsernameField);

		dynDnsPasswordLabel = new TextView(this.context);
		dynDnsPasswordLabel.setText("Password DynDns:");
		dynDnsPasswordLabel.setGravity(Gravity.LEFT);
		mLayout.addView(dynDnsPasswordLabel);

		dynDnsPasswordField = new EditText(this.context);
		// Masked only by the transformation method; unlike passwordField, its input type is left
		// unchanged.
		dynDnsPasswordField
				.setTransformationMethod(PasswordTransformationMethod
						.getInstance());
		dynDnsPasswordField.setText(AppSettings.dynDnsPassword);
		dynDnsPasswordField.setGravity(Gravity.LEFT);
		mLayout.addView(dynDnsPasswordField);

		hostNameLabel = new TextView(this.context);
		hostNameLabel.setText("HostName:");
		hostNameLabel.setGravity(Gravity.LEFT);
		mLayout.addView(hostNameLabel);

		// Once saved, this hostname and the DynDns credentials above are what
		// DynDnsClient.updateHostname sends.
		hostNameField = new EditText(this.context);
		hostNameField.setText(AppSettings.dynDnsHostname);
		hostNameField.setGravity(Gravity.LEFT);
		mLayout.addView(hostNameField);

		// When checked, saving also asks the activity for a status refresh through requestStatus.
		useDynDns = new CheckBox(this.context);
		useDynDns.setText("Use Dynamic Dns");
		useDynDns.setGravity(Gravity.CENTER);
		useDynDns.setChecked(AppSettings.useDynDns);
		mLayout.addView(useDynDns);

		forceDynDnsOnWifi = new CheckBox(this.context);
		// Saved as AppSettings.forceDynDnsOnWifi alongside useDynDns.
		forceDynDnsOnWifi
				.setText("Force DynDns On Wifi (Remember to open port in router)");
		forceDynDnsOnWifi.setGravity(Gravity.CENTER);
		forceDynDnsOnWifi.setChecked(AppSettings.forceDynDnsOnWifi);
		mLayout.addView(forceDynDnsOnWifi);

		// The scroll view lets the long column be scrolled; the fading edge is 15 pixels.
		ScrollView scrollView = new ScrollView(this.context);
		scrollView.addView(mLayout);
		scrollView.setFadingEdgeLength(15);

		// setView replaces the alert's content area with the scroll view, while the title and
		// buttons set above stay.
		setView(scrollView);
	}

}
