/*
 * Smoke test: the launched app shows the server as on at its address on port 8080, and the server
 * answers GetEpoch with status 200 and a body holding an Epoch field.
 */
package com.BrariVia.LazyDroidServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestCase {

    @Test
    public void launchedAppReachesMainScreenWithServerAnswering() throws Exception {
        MainActivity main = startApp();
        assertEquals("Server Status: On", main.statusText.getText().toString());
        assertEquals("http://" + AppSettings.serverName + ":8080", main.addressText.getText().toString());

        Response response = get("/Services/Config/GetEpoch");
        assertEquals(200, response.code);
        assertTrue(response.body(), response.body().contains("\"Epoch\""));
    }
}
