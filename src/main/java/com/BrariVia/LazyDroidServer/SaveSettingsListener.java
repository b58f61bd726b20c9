/*
 * Ok-button handler for SettingsDialog: copies every widget's value into the static AppSettings
 * fields, validates the port, refreshes the running service's Wi-Fi and wake locks, then saves the
 * settings and closes the dialog.
 */
package com.BrariVia.LazyDroidServer;

import android.app.AlertDialog;
import android.content.DialogInterface;

final class SaveSettingsListener implements DialogInterface.OnClickListener {
	final SettingsDialog dialog;
	private final MainActivity activity;

	SaveSettingsListener(SettingsDialog dialog, MainActivity activity) {
		this.dialog = dialog;
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// this.dialog is the SettingsDialog whose widgets are read, while the bare dialog
		// parameter is the clicked interface closed at the end; text values are trimmed before
		// storing.
		AppSettings.username = this.dialog.usernameField.getText().toString()
				.trim();
		AppSettings.password = this.dialog.passwordField.getText().toString()
				.trim();
		AppSettings.keepWifiOn = this.dialog.keepWifiOn.isChecked();
		AppSettings.wakeLock = this.dialog.wakeLock.isChecked();
		AppSettings.startAtBoot = this.dialog.startAtBoot.isChecked();
		AppSettings.keepConnectionAliveWithPing = this.dialog.keepAliveWithPing
				.isChecked();
		AppSettings.useSmsTimeFix = this.dialog.useSmsTimeFix.isChecked();
		AppSettings.externalBasePath = this.dialog.baseFolderField.getText()
				.toString().trim();
		AppSettings.useNotificationSound = this.dialog.useDesktopSound
				.isChecked();
		AppSettings.showFilesListInPersonalWebServer = this.dialog.listFilesWhenNoIndex
				.isChecked();
		AppSettings.forceDynDnsOnWifi = this.dialog.forceDynDnsOnWifi
				.isChecked();
		AppSettings.sendErrorMail = this.dialog.sendErrorReports.isChecked();

		// Dyn Dns settings
		AppSettings.dynDnsUsername = this.dialog.dynDnsUsernameField.getText()
				.toString().trim();
		AppSettings.dynDnsPassword = this.dialog.dynDnsPasswordField.getText()
				.toString().trim();
		AppSettings.dynDnsHostname = this.dialog.hostNameField.getText()
				.toString().trim();
		AppSettings.useDynDns = this.dialog.useDynDns.isChecked();
		if (AppSettings.useDynDns) {
			activity.requestStatus();
		}

		try {
			// Non-numeric text or a value outside 0 to 65535, such as 70000, shows the alert and
			// falls back to 8080; 0 itself is accepted.
			AppSettings.port = Integer.parseInt(this.dialog.portField.getText()
					.toString());
			if (AppSettings.port < 0 || AppSettings.port > 65535) {
				throw new NumberFormatException();
			}
		} catch (NumberFormatException e) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					this.dialog.context);
			builder.setMessage("Invalid Port Selected. Port 8080 will be used.")
					.setCancelable(false)
					.setPositiveButton("Ok",
							new DismissClickListener(this.dialog));
			AlertDialog alert = builder.create();
			alert.show();
			AppSettings.port = 8080;
		}

		if (ServerService.running && ServerService.appContext != null) {
			ServerService.updateWifiLock(ServerService.appContext);
			ServerService.updateWakeLock(ServerService.appContext);
		}

		// Saving comes after the port check, so the stored port is 8080 whenever the entry was
		// rejected.
		AppSettings.saveSettings(this.dialog.context);

		// The settings dialog closes even while the invalid-port alert is still showing.
		dialog.dismiss();
	}
}
