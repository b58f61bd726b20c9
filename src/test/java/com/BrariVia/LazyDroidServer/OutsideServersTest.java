/*
 * Checks the calls the app makes to the outside license and dynamic DNS servers during startup.
 * The license server refuses, so the app stays in demo mode. The dynamic DNS tests write their
 * settings before startApp so that the first start reads them.
 */
package com.BrariVia.LazyDroidServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.BrariVia.LazyDroidServer.host.OutsideServers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OutsideServersTest extends AppTestCase {

    @Test
    public void startupLicenceCheckIsRefused() throws Exception {
        // Cleared so that contains proves the check happened during this startup.
        OutsideServers.license.actions.clear();
        startApp();
        assertTrue(OutsideServers.license.actions.contains("CheckLicense"));
        assertTrue(AppSettings.rootDisabled);
        assertTrue(new org.json.JSONObject(get("/Services/Config/Get").body()).getJSONObject("Custom").getBoolean("DemoVersion"));
    }

    /**
     * Saves dynamic DNS settings straight into the Settings preferences and sets
     * forceDynDnsOnWifi, so that startup runs the update.
     */
    private void dynDnsSettings(String user, String password) {
        phone.app.getSharedPreferences("Settings", 0).edit().putBoolean("useDynDns", true).putString("ddUsername", user)
                .putString("ddPassword", password).putString("ddHostname", "phone.example.org").commit();
        AppSettings.forceDynDnsOnWifi = true;
    }

    @Test
    public void dynDnsRecordsTheHostName() throws Exception {
        dynDnsSettings("me", "pass");
        MainActivity main = startApp();
        assertEquals("http://phone.example.org:8080", main.addressText.getText().toString());
        // The update must record the server's own address under the configured host name, which
        // then replaces the local address in the shown URL.
        assertEquals(AppSettings.serverName, OutsideServers.dynDns.records.get("phone.example.org"));
    }

    @Test
    public void dynDnsWithoutCredentialsKeepsTheLocalAddress() throws Exception {
        // Cleared so a record left by another test cannot fail the null check.
        OutsideServers.dynDns.records.clear();
        dynDnsSettings("", "");
        // With empty credentials no record is made and the shown URL keeps the local address.
        MainActivity main = startApp();
        assertEquals("http://" + AppSettings.serverName + ":8080", main.addressText.getText().toString());
        assertNull(OutsideServers.dynDns.records.get("phone.example.org"));
    }
}
