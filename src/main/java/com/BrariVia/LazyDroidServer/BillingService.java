/*
 * Connects the app to the market's billing service and carries messages both ways. Callers first
 * attach a context, which registers this object for the three billing broadcasts. Each public
 * request then goes through BillingRequest.runRequest, which on first use binds the market via
 * queue and replays the held requests in onServiceConnected. Incoming response codes are matched
 * to requests by id through sentRequests, and notifications trigger a GetPurchaseInfoRequest.
 * Purchase-state data becomes one PurchaseDispatcher task per order, followed by a confirmation of
 * their notification ids. marketService is static, so every instance and every request share one
 * binding.
 */
package com.BrariVia.LazyDroidServer;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Binds the market's billing service for the activity, runs the billing requests and hands on
 * the market's messages: response codes to their requests, purchase notifications to
 * GetPurchaseInfoRequest, purchase-state changes to PurchaseDispatcher.
 */
public final class BillingService extends BroadcastReceiver implements ServiceConnection {

    /**
     * The bind action is sent to the market package in queue; the other three are the broadcasts
     * that attach listens for.
     */
    static final String ACTION_BIND = "com.android.vending.billing.MarketBillingService.BIND";
    static final String ACTION_RESPONSE_CODE = "com.android.vending.billing.RESPONSE_CODE";
    static final String ACTION_NOTIFY = "com.android.vending.billing.IN_APP_NOTIFY";
    static final String ACTION_PURCHASE_STATE_CHANGED = "com.android.vending.billing.PURCHASE_STATE_CHANGED";

    /** The bound market, or null. */
    static IMarketBillingService marketService;

    Context context;
    /**
     * Requests awaiting a response-code broadcast, keyed by the id that execute returned; each
     * entry is removed when its response arrives.
     */
    final HashMap<Long, BillingRequest> sentRequests = new HashMap<Long, BillingRequest>();
    /**
     * Requests held until onServiceConnected; a request is added only while bound is true.
     */
    private final ArrayList<BillingRequest> pendingRequests = new ArrayList<BillingRequest>();
    /**
     * True once bindService succeeded, so release calls unbindService only after a successful
     * bind.
     */
    private boolean bound = false;

    public void attach(final Context context) {
        this.context = context;
        final IntentFilter filter = new IntentFilter(ACTION_RESPONSE_CODE);
        filter.addAction(ACTION_NOTIFY);
        filter.addAction(ACTION_PURCHASE_STATE_CHANGED);
        // Must run before any request, since queue and newRequest read context and responses
        // arrive only through this registration.
        context.registerReceiver(this, filter);
    }

    /** Whether the market could be reached; it is asked whether billing is supported. */
    public boolean checkConnection() {
        // The result only says whether the request ran or was queued; the market's answer arrives
        // later through the broadcasts.
        return new CheckBillingSupportedRequest(this).runRequest();
    }

    public boolean requestPurchase(final String productId, final String developerPayload) {
        return new RequestPurchaseRequest(this, productId, developerPayload).runRequest();
    }

    public boolean restoreTransactions() {
        return new RestoreTransactionsRequest(this).runRequest();
    }

    public void release() {
        // Any exception here is only logged. bound and marketService are cleared afterwards in
        // every case, so a later request binds afresh.
        try {
            context.unregisterReceiver(this);
            if (bound) {
                context.unbindService(this);
            }
        } catch (final Exception e) {
            Log.d("BillingService", "Can't release billing");
        }
        bound = false;
        marketService = null;
    }

    /** Keeps the request until the market is bound; false when it can't be bound. */
    boolean queue(final BillingRequest request) {
        // One bind is attempted per binding; later requests just join pendingRequests while the
        // connection comes up.
        if (!bound) {
            try {
                // setPackage limits the intent to the market package. bindService returns false
                // when no such service exists, which leaves bound false.
                bound = context.bindService(new Intent(ACTION_BIND).setPackage("com.android.vending"), this, Context.BIND_AUTO_CREATE);
            } catch (final SecurityException e) {
                Log.e("BillingService", "Can't bind the market", e);
            }
        }
        if (bound) {
            pendingRequests.add(request);
        }
        // false tells runRequest the request was dropped, for example when the market is not
        // installed.
        return bound;
    }

    @Override
    public void onServiceConnected(final ComponentName name, final IBinder binder) {
        marketService = IMarketBillingService.Stub.asInterface(binder);
        // The held list is copied and cleared before replaying. A request whose execute fails
        // clears marketService, so later requests in the loop call queue and add to
        // pendingRequests, which must not be the list being iterated.
        final ArrayList<BillingRequest> requests = new ArrayList<BillingRequest>(pendingRequests);
        pendingRequests.clear();
        // asInterface returns null for a null binder; the held requests are then dropped rather
        // than re-queued.
        if (marketService != null) {
            for (final BillingRequest request : requests) {
                request.runRequest();
            }
        }
    }

    @Override
    public void onServiceDisconnected(final ComponentName name) {
        // Only the proxy is cleared and bound stays true, so later requests queue and wait for the
        // platform to reconnect.
        marketService = null;
    }

    @Override
    public void onReceive(final Context ctx, final Intent intent) {
        final String action = intent.getAction();
        if (ACTION_RESPONSE_CODE.equals(action)) {
            // Unknown ids, including the -1 default, find nothing and are ignored; remove means
            // each request is answered at most once.
            final BillingRequest request = sentRequests.remove(intent.getLongExtra("request_id", -1));
            if (request != null) {
                // A missing response code counts as RESULT_ERROR.
                request.onResponse(BillingResponse.fromIndex(intent.getIntExtra("response_code", BillingResponse.RESULT_ERROR.ordinal())));
            }
        } else if (ACTION_NOTIFY.equals(action)) {
            // Asks for the purchase information behind the broadcast's notification id, passing -1
            // as the start id.
            new GetPurchaseInfoRequest(this, -1, new String[] { intent.getStringExtra("notification_id") }).runRequest();
        } else if (ACTION_PURCHASE_STATE_CHANGED.equals(action)) {
            purchaseStateChanged(intent.getStringExtra("inapp_signed_data"));
        }
    }

    private void purchaseStateChanged(final String signedData) {
        try {
            // A null or malformed payload throws here and is only logged by the catch below.
            final JSONObject data = new JSONObject(signedData);
            // The nonce echoed back is dropped from NonceGenerator's set; optLong yields 0 when it
            // is absent.
            NonceGenerator.release(data.optLong("nonce"));
            final JSONArray orders = data.optJSONArray("orders");
            final ArrayList<String> notifyIds = new ArrayList<String>();
            // A missing orders array means no tasks and no confirmations.
            for (int i = 0; orders != null && i < orders.length(); i++) {
                final JSONObject order = orders.getJSONObject(i);
                final String productId = order.getString("productId");
                // The product id is passed for two parameters, and a missing orderId becomes an
                // empty string. A missing productId, purchaseState or purchaseTime throws, which
                // skips the remaining orders and the confirmation.
                PurchaseDispatcher.startPurchaseTask(context, PurchaseState.fromIndex(order.getInt("purchaseState")), productId,
                        productId, order.getLong("purchaseTime"), order.optString("orderId", ""));
                if (order.has("notificationId")) {
                    notifyIds.add(order.getString("notificationId"));
                }
            }
            if (!notifyIds.isEmpty()) {
                // All notification ids gathered from this payload are confirmed together in one
                // request.
                new ConfirmNotificationsRequest(this, -1, notifyIds.toArray(new String[0])).runRequest();
            }
        } catch (final Exception e) {
            Log.e("BillingService", "Bad purchase data", e);
        }
    }
}
