// The start (stubs/, see README): runs the app under Robolectric as the phone, with the stand-ins
// of the outside servers, and keeps it running until interrupted. Started by JUnitCore (see pom.xml).
package com.BrariVia.LazyDroidServer.host;

import com.BrariVia.LazyDroidServer.AppSettings;
import com.BrariVia.LazyDroidServer.ServerService;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhoneHost {
    @Test
    public void run() throws Exception {
        new File("/sdcard").mkdirs();
        OutsideServers.start();
        Phone phone = new Phone();
        phone.launch();
        phone.runUntil(() -> ServerService.running && AppSettings.serverName.length() > 0, 30000);
        System.out.println("LazyDroid Server listens on http://127.0.0.1:" + AppSettings.port + "/");
        while (true) {
            phone.run();
            Thread.sleep(50);
        }
    }
}
