// Stand-in for the market's in-app billing service (stubs/, see README); the phone binds it for the
// app. It answers unpaid: billing is supported, a purchase opens its purchase page and comes back
// cancelled, a restore finds no order. Only a test's own call of setPaid makes a purchase go
// through, and refund takes one back.
package com.BrariVia.LazyDroidServer.host;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IMarketBillingService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MarketStub extends IMarketBillingService.Stub {
    public static final String ACTION_BIND = "com.android.vending.billing.MarketBillingService.BIND";
    public static final String PURCHASE_PAGE = "com.android.vending.PURCHASE_PAGE";
    static final int RESULT_OK = 0;
    static final int RESULT_USER_CANCELED = 1;

    private final Context context;
    private final List<JSONObject> orders = new ArrayList<JSONObject>();
    private boolean paid = false;
    private long nextId = 1;

    MarketStub(Context context) {
        this.context = context;
    }

    /** For tests only: whether the next purchases are paid. */
    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    /** For tests only: refunds an order and tells the app. */
    public void refund(String orderId) throws Exception {
        for (JSONObject order : orders) {
            if (order.getString("orderId").equals(orderId)) {
                order.put("purchaseState", 2);
                notifyApp(order);
            }
        }
    }

    @Override
    public synchronized Bundle sendBillingRequest(Bundle request) {
        long requestId = nextId++;
        Bundle response = new Bundle();
        response.putInt("RESPONSE_CODE", RESULT_OK);
        response.putLong("REQUEST_ID", requestId);
        try {
            String method = request.getString("BILLING_REQUEST");
            if ("REQUEST_PURCHASE".equals(method)) {
                Intent page = new Intent(PURCHASE_PAGE).putExtra("ITEM_ID", request.getString("ITEM_ID"));
                response.putParcelable("PURCHASE_INTENT", PendingIntent.getActivity(context, 0, page, PendingIntent.FLAG_IMMUTABLE));
                sendResponseCode(requestId, paid ? RESULT_OK : RESULT_USER_CANCELED);
                if (paid) {
                    JSONObject order = new JSONObject();
                    order.put("orderId", "order-" + requestId);
                    order.put("packageName", request.getString("PACKAGE_NAME"));
                    order.put("productId", request.getString("ITEM_ID"));
                    order.put("purchaseTime", System.currentTimeMillis());
                    order.put("purchaseState", 0);
                    order.put("developerPayload", request.getString("DEVELOPER_PAYLOAD"));
                    orders.add(order);
                    notifyApp(order);
                }
            } else if ("GET_PURCHASE_INFORMATION".equals(method)) {
                List<String> ids = Arrays.asList(request.getStringArray("NOTIFY_IDS"));
                JSONArray found = new JSONArray();
                for (JSONObject order : orders) {
                    if (ids.contains(order.optString("notificationId"))) {
                        found.put(order);
                    }
                }
                sendPurchaseState(request.getLong("NONCE"), found);
                sendResponseCode(requestId, RESULT_OK);
            } else if ("RESTORE_TRANSACTIONS".equals(method)) {
                sendResponseCode(requestId, RESULT_OK);
                if (!orders.isEmpty()) {
                    sendPurchaseState(request.getLong("NONCE"), new JSONArray(orders));
                }
            } else if ("CONFIRM_NOTIFICATIONS".equals(method)) {
                List<String> ids = Arrays.asList(request.getStringArray("NOTIFY_IDS"));
                for (JSONObject order : orders) {
                    if (ids.contains(order.optString("notificationId"))) {
                        order.remove("notificationId");
                    }
                }
                sendResponseCode(requestId, RESULT_OK);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return response;
    }

    private void notifyApp(JSONObject order) throws Exception {
        String notificationId = "notify-" + nextId++;
        order.put("notificationId", notificationId);
        context.sendBroadcast(new Intent("com.android.vending.billing.IN_APP_NOTIFY").putExtra("notification_id", notificationId));
    }

    private void sendResponseCode(long requestId, int code) {
        context.sendBroadcast(new Intent("com.android.vending.billing.RESPONSE_CODE")
                .putExtra("request_id", requestId).putExtra("response_code", code));
    }

    private void sendPurchaseState(long nonce, JSONArray found) throws Exception {
        JSONObject data = new JSONObject();
        data.put("nonce", nonce);
        data.put("orders", found);
        // The signature is always empty, where the real market signs the signed data with its key.
        context.sendBroadcast(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED")
                .putExtra("inapp_signed_data", data.toString()).putExtra("inapp_signature", ""));
    }
}
