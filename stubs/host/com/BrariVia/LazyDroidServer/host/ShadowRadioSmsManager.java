// Host-side stand-in (stubs/, see README): the phone's radio divides a message into SMS parts of at
// most 160 characters; Robolectric's SmsManager has no SMS service to ask. It also keeps the sent
// intents of every message handed over, which Phone fires. robolectric.properties puts this shadow
// in place for the tests and the start.
package com.BrariVia.LazyDroidServer.host;

import android.app.PendingIntent;
import android.telephony.SmsManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

@Implements(SmsManager.class)
public class ShadowRadioSmsManager extends ShadowSmsManager {
    /** The sent intents of each message handed to the radio, in turn. */
    final Queue<List<PendingIntent>> handedOver = new ConcurrentLinkedQueue<List<PendingIntent>>();

    @Implementation
    protected ArrayList<String> divideMessage(String text) {
        ArrayList<String> parts = new ArrayList<String>();
        // Cuts the text every 160 characters whatever it holds, unlike Android, which sizes each
        // part by its encoding and leaves room for the multipart header.
        for (int start = 0; start < text.length(); start += 160) {
            parts.add(text.substring(start, Math.min(text.length(), start + 160)));
        }
        return parts;
    }

    @Implementation
    protected void sendMultipartTextMessage(String destinationAddress, String scAddress, ArrayList<String> parts,
            ArrayList<PendingIntent> sentIntents, ArrayList<PendingIntent> deliveryIntents) {
        super.sendMultipartTextMessage(destinationAddress, scAddress, parts, sentIntents, deliveryIntents);
        handedOver.add(sentIntents);
    }
}
