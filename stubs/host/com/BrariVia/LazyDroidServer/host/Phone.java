// Host-side stand-in (stubs/, see README): the phone's part around the app under Robolectric. It
// registers the stand-ins for the phone's stores and the market, starts and stops ServerService when
// the app asks for it, runs the main looper, and plays the radio for sent SMS.
package com.BrariVia.LazyDroidServer.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.SmsManager;

import com.BrariVia.LazyDroidServer.MainActivity;
import com.BrariVia.LazyDroidServer.MainStart;
import com.BrariVia.LazyDroidServer.ServerService;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;

public final class Phone {
    public final Application app = RuntimeEnvironment.getApplication();
    public final ShadowApplication shadow = shadowOf(app);
    public final MarketStub market = new MarketStub(app);
    public ServiceController<ServerService> service;
    private int startId;

    public Phone() {
        Robolectric.setupContentProvider(SmsProviderStub.class, "sms");
        Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
        shadow.setComponentNameAndServiceForBindServiceForIntent(new Intent(MarketStub.ACTION_BIND).setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "MarketBillingService"), market);
    }

    /** Launches MainStart as a launcher would and follows the activity it starts. */
    public MainActivity launch() {
        Robolectric.buildActivity(MainStart.class).setup();
        return Robolectric.buildActivity(MainActivity.class, shadow.getNextStartedActivity()).setup().get();
    }

    /** One turn: the main looper's due work, the services the app asked for, the radio. */
    public void run() {
        // The looper's clock moves on 10 ms a turn, whatever real time has passed, unlike a
        // phone's, which keeps pace with the wall clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        Intent intent;
        while ((intent = shadow.getNextStartedService()) != null) {
            // Started services other than ServerService are taken off the queue and dropped, where
            // a phone would start them.
            if (isServerService(intent)) {
                if (service == null) {
                    service = Robolectric.buildService(ServerService.class, intent).create();
                }
                service.startCommand(0, ++startId);
            }
        }
        while ((intent = shadow.getNextStoppedService()) != null) {
            if (isServerService(intent) && service != null) {
                service.destroy();
                service = null;
            }
        }
        radio();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the phone until the condition holds; false when it doesn't within the time. */
    public boolean runUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            run();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    private static boolean isServerService(Intent intent) {
        return (intent.getComponent() != null && intent.getComponent().getClassName().equals(ServerService.class.getName()))
                || "com.BrariVia.LazyDroidServer.ServerService".equals(intent.getAction());
    }

    // every message handed to the radio is sent: each part's sent intent that is still live goes out
    // with RESULT_OK, and the looper runs its broadcast to the end before the next
    private void radio() {
        ShadowRadioSmsManager radio = Shadow.extract(SmsManager.getDefault());
        List<PendingIntent> sentIntents;
        while ((sentIntents = radio.handedOver.poll()) != null) {
            for (PendingIntent sent : sentIntents) {
                if (!shadowOf(sent).isCanceled()) {
                    app.sendOrderedBroadcast(shadowOf(sent).getSavedIntent(), null, null, null, Activity.RESULT_OK, null, null);
                    shadowOf(Looper.getMainLooper()).idle();
                }
            }
        }
    }
}
