// Host-side stand-in (stubs/, see README): the phone's radio divides a message into SMS parts of at
// most 160 characters; Robolectric's SmsManager has no SMS service to ask. robolectric.properties
// puts this shadow in place for the tests and the start.
package com.BrariVia.LazyDroidServer.host;

import android.telephony.SmsManager;

import java.util.ArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

@Implements(SmsManager.class)
public class ShadowRadioSmsManager extends ShadowSmsManager {
    @Implementation
    protected ArrayList<String> divideMessage(String text) {
        ArrayList<String> parts = new ArrayList<String>();
        for (int start = 0; start < text.length(); start += 160) {
            parts.add(text.substring(start, Math.min(text.length(), start + 160)));
        }
        return parts;
    }
}
