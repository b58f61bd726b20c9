/*
 * Drives the purchase and refund flows from the main menu through the simulated phone and store,
 * and checks the stored transaction state, the actions recorded by the outside license server and
 * the demo flag. Result dialogs appear only after the phone runs its pending work, so their text
 * is found by scanning every shown AlertDialog.
 */
package com.BrariVia.LazyDroidServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;

import com.BrariVia.LazyDroidServer.host.OutsideServers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BillingTest extends AppTestCase {

    /**
     * True when any AlertDialog that is still showing has a message containing the text; dismissed
     * dialogs and dialogs without a message are skipped.
     */
    private static boolean showing(String message) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                CharSequence text = shadowOf((AlertDialog) dialog).getMessage();
                if (text != null && text.toString().contains(message)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void unpaidPurchaseComesBackCancelledAndStaysInDemo() throws Exception {
        MainActivity main = startApp();
        // Menu item 3 starts a purchase; the store has not been told it is paid, so the purchase
        // comes back without an order id and rootDisabled stays set.
        shadowOf(main).clickMenuItem(3);
        phone.run();
        assertNotNull(shadowOf(main).getLastIntentSenderRequest());
        assertEquals("", AppSettings.loadTransactionState(main).orderId);
        assertTrue(AppSettings.rootDisabled);

        // Menu item 4 restores transactions; the restored result still carries an empty order id.
        shadowOf(main).clickMenuItem(4);
        phone.run();
        assertEquals("Transaction Restored", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
        assertEquals("", AppSettings.loadTransactionState(main).orderId);
    }

    @Test
    public void paidPurchaseIsStoredWithItsOrderAndARefundGoesBackToDemo() throws Exception {
        MainActivity main = startApp();
        // Cleared so the last-action check below sees only calls made during this purchase.
        OutsideServers.license.actions.clear();
        phone.market.setPaid(true);
        shadowOf(main).clickMenuItem(3);
        assertTrue(phone.runUntil(() -> showing("works in full mode"), 15000));
        TransactionStatus status = AppSettings.loadTransactionState(main);
        assertTrue(status.orderId, status.orderId.startsWith("order-"));
        assertEquals("PURCHASED", status.purchaseState);
        assertTrue(OutsideServers.license.actions.contains("RegisterTransaction"));
        // CheckLicense must be the final call to the license server, after RegisterTransaction.
        assertEquals("CheckLicense", OutsideServers.license.actions.get(OutsideServers.license.actions.size() - 1));
        assertTrue(AppSettings.rootDisabled);

        // Refunding the stored order must bring back the demo-mode message and clear the stored
        // order id.
        phone.market.refund(status.orderId);
        assertTrue(phone.runUntil(() -> showing("works in demo mode"), 15000));
        assertEquals("", AppSettings.loadTransactionState(main).orderId);
    }
}
