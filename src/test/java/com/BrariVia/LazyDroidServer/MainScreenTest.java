/*
 * Drives MainActivity's power button, menu, settings dialog, back key and Wi-Fi prompt, plus the
 * boot broadcast, and checks their effects on ServerService, saved settings and the Wi-Fi and wake
 * locks. Server switches, dialog results and broadcasts finish asynchronously, so each action is
 * followed by phone.run or a bounded phone.runUntil before anything is asserted. Menu items are
 * used by index: 0 changelog, 1 FAQ, 2 settings, 3 and 4 belong to billing.
 */
package com.BrariVia.LazyDroidServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends AppTestCase {

    /**
     * Resource id that the power button's background was created from, which tells whether the
     * turnoff or the turnon art is shown.
     */
    private static int art(MainActivity main) {
        return shadowOf(main.powerButton.getBackground()).getCreatedFromResId();
    }

    /**
     * First AlertDialog still showing whose message contains the text, or null; this picks one
     * dialog out of several shown at once.
     */
    private static AlertDialog shownWithMessage(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                CharSequence message = shadowOf((AlertDialog) dialog).getMessage();
                if (message != null && message.toString().contains(text)) {
                    return (AlertDialog) dialog;
                }
            }
        }
        return null;
    }

    @Test
    public void powerButtonTurnsTheServerOffAndOn() throws Exception {
        MainActivity main = startApp();
        assertEquals(R.drawable.turnoff, art(main));
        // Right after start the address shows the default port 8080.
        assertTrue(main.addressText.getText().toString().matches("http://.+:8080"));

        main.powerButton.performClick();
        // Waits for serverOn and busy to both be false, because the off state is settled only once
        // the switch has finished.
        assertTrue(phone.runUntil(() -> !main.serverOn && !main.busy, 10000));
        assertEquals("Server Status: Off", main.statusText.getText().toString());
        assertEquals(R.drawable.turnon, art(main));
        assertFalse(ServerService.running);

        main.powerButton.performClick();
        assertTrue(phone.runUntil(() -> main.serverOn, 10000));
        assertEquals("Server Status: On", main.statusText.getText().toString());
        // After switching back on, the server must answer requests again.
        assertEquals(200, get("/Services/Config/GetEpoch").code);
    }

    @Test
    public void menuOpensChangelogAndFaq() throws Exception {
        MainActivity main = startApp();
        shadowOf(main).clickMenuItem(1);
        Dialog faq = ShadowDialog.getLatestDialog();
        assertTrue(faq.isShowing());
        // The FAQ dialog's view is a WebView that loads a bundled asset page; the changelog works
        // the same way.
        assertEquals("file:///android_asset/faq.html", shadowOf((WebView) shadowOf((AlertDialog) faq).getView()).getLastLoadedUrl());
        shadowOf(main).clickMenuItem(0);
        Dialog changelog = ShadowDialog.getLatestDialog();
        assertEquals("file:///android_asset/changelog.html", shadowOf((WebView) shadowOf((AlertDialog) changelog).getView()).getLastLoadedUrl());
    }

    @Test
    public void settingsShowSavedValuesAndCheckThePort() throws Exception {
        MainActivity main = startApp();
        shadowOf(main).clickMenuItem(2);
        SettingsDialog settings = (SettingsDialog) ShadowDialog.getLatestDialog();
        // The dialog opens with the saved values, here port 8080 and keepWifiOn ticked.
        assertEquals("8080", settings.portField.getText().toString());
        assertTrue(settings.keepWifiOn.isChecked());
        settings.usernameField.setText("bob");
        settings.portField.setText("9090");
        settings.startAtBoot.setChecked(true);
        settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        phone.run();
        // OK with a valid port saves and closes the dialog.
        assertFalse(settings.isShowing());

        // Clears the in-memory flag and username so the values asserted next must come from
        // loadSettings.
        AppSettings.initialized = false;
        AppSettings.username = "";
        AppSettings.loadSettings(main);
        assertEquals("bob", AppSettings.username);
        assertEquals(9090, AppSettings.port);
        assertTrue(AppSettings.startAtBoot);

        // 70000 is above the highest TCP port, 65535, and abc is not a number; each must raise the
        // Invalid Port dialog, and AppSettings.port must read 8080 afterwards.
        for (String port : new String[] { "70000", "abc" }) {
            shadowOf(main).clickMenuItem(2);
            settings = (SettingsDialog) ShadowDialog.getLatestDialog();
            // The username saved earlier still fills each reopened dialog.
            assertEquals("bob", settings.usernameField.getText().toString());
            settings.portField.setText(port);
            settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            phone.run();
            assertNotNull(shownWithMessage("Invalid Port Selected"));
            assertEquals(8080, AppSettings.port);
        }
    }

    @Test
    public void settingsOkKeepsTickedLocksAndStopReleasesTheRest() throws Exception {
        MainActivity main = startApp();
        shadowOf(main).clickMenuItem(2);
        SettingsDialog settings = (SettingsDialog) ShadowDialog.getLatestDialog();
        // The base-folder label shows the personal web server URL built from the address and port
        // 8080.
        assertTrue(settings.baseFolderLabel.getText().toString().endsWith(":8080/Services/Personal/"));
        settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        phone.run();
        // With the default ticks, OK holds both the Wi-Fi lock and the wake lock.
        assertTrue(ServerService.wifiLock.isHeld() && ServerService.wakeLock.isHeld());

        shadowOf(main).clickMenuItem(2);
        settings = (SettingsDialog) ShadowDialog.getLatestDialog();
        // Unticking keepWifiOn releases only the Wi-Fi lock; the wake lock stays held.
        settings.keepWifiOn.setChecked(false);
        settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        phone.run();
        assertTrue(!ServerService.wifiLock.isHeld() && ServerService.wakeLock.isHeld());

        // Switching the server off releases the wake lock as well.
        main.powerButton.performClick();
        assertTrue(phone.runUntil(() -> !main.serverOn && !main.busy, 10000));
        assertFalse(ServerService.wakeLock.isHeld());
    }

    @Test
    public void backWithServerOnAsksToShutDown() throws Exception {
        MainActivity main = startApp();
        // Back while the server is on asks for confirmation; the negative button moves the task to
        // the background without finishing the activity.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to shutdown server?", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        phone.run();
        assertTrue(shadowOf(main).isTaskMovedToBack());
        assertFalse(main.isFinishing());

        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The positive button shuts down and finishes the activity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        phone.run();
        assertTrue(main.isFinishing());
    }

    @Test
    public void wifiPromptYesSetsSleepPolicyNever() throws Exception {
        // Storing the default sleep policy before start makes the app show the Wi-Fi Sleep Policy
        // prompt; its positive button must store the never-sleep value.
        Settings.System.putInt(phone.app.getContentResolver(), Settings.System.WIFI_SLEEP_POLICY, Settings.System.WIFI_SLEEP_POLICY_DEFAULT);
        startApp();
        AlertDialog prompt = shownWithMessage("Wifi Sleep Policy");
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        phone.run();
        assertEquals(Settings.System.WIFI_SLEEP_POLICY_NEVER,
                Settings.System.getInt(phone.app.getContentResolver(), Settings.System.WIFI_SLEEP_POLICY));
    }

    @Test
    public void bootStartsTheServiceOnlyWhenAsked() throws Exception {
        // A boot broadcast alone must not start the service.
        phone.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        phone.run();
        assertFalse(ServerService.running);

        // With startAtBoot saved in the Settings preferences, the same broadcast starts the
        // service and the server answers requests.
        phone.app.getSharedPreferences("Settings", 0).edit().putBoolean("startAtBoot", true).commit();
        phone.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(phone.runUntil(() -> ServerService.running, 10000));
        assertEquals(200, get("/Services/Config/GetEpoch").code);
    }

    @Test
    public void adPlaceholderShowsWhileLicenceIsRefused() throws Exception {
        MainActivity main = startApp();
        // With the licence refused at startup, rootDisabled stays set and the placeholder ad view
        // is visible with the text Ad.
        assertTrue(AppSettings.rootDisabled);
        assertEquals(View.VISIBLE, main.adView.getVisibility());
        assertEquals("Ad", main.adView.getText().toString());
    }
}
