// Stand-in only, not part of the store: its billing service as this app's tests bind it. Nothing
// is paid here: the user owns no subscription until a test's own call to setPurchase gives one
// (as a completed purchase on the store's screen would), and removePurchase ends it. The buy
// intent it hands out only opens the store's purchase screen; it buys nothing.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class StandInBillingService extends IInAppBillingService.Stub {
    public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";
    private static final int OK = 0;
    private static final int BILLING_UNAVAILABLE = 3;
    private static final int ITEM_ALREADY_OWNED = 7;
    private static final String SUBSCRIPTION = "subs";

    private final Context context;
    /** The owned subscriptions: SKU to purchase data. */
    private final Map<String, JSONObject> purchases = new LinkedHashMap<>();

    public StandInBillingService(Context context) {
        this.context = context;
    }

    /**
     * Test's own call: the user now owns the subscription; gives its purchase data, as the
     * store's purchase screen hands it back.
     */
    public synchronized String setPurchase(String sku, String token) throws JSONException {
        JSONObject purchase = new JSONObject()
                .put("orderId", "order-" + token)
                .put("packageName", context.getPackageName())
                .put("productId", sku)
                .put("purchaseTime", System.currentTimeMillis())
                .put("purchaseState", 0)
                .put("purchaseToken", token)
                .put("autoRenewing", true);
        purchases.put(sku, purchase);
        return purchase.toString();
    }

    /** Test's own call: the subscription has ended. */
    public synchronized void removePurchase(String sku) {
        purchases.remove(sku);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Only subs at version 3 or above gives 0 here; the store also accepts the inapp type.
        return apiVersion >= 3 && SUBSCRIPTION.equals(type) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle answer = new Bundle();
        if (isBillingSupported(apiVersion, packageName, type) != OK) {
            answer.putInt("RESPONSE_CODE", BILLING_UNAVAILABLE);
        } else if (purchases.containsKey(sku)) {
            answer.putInt("RESPONSE_CODE", ITEM_ALREADY_OWNED);
        } else {
            Intent purchaseScreen = new Intent(ACTION_PURCHASE).setPackage("com.android.vending")
                    .putExtra("sku", sku).putExtra("packageName", packageName);
            answer.putInt("RESPONSE_CODE", OK);
            answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, purchaseScreen, PendingIntent.FLAG_IMMUTABLE));
        }
        return answer;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle answer = new Bundle();
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        if (SUBSCRIPTION.equals(type)) {
            for (Map.Entry<String, JSONObject> purchase : purchases.entrySet()) {
                skus.add(purchase.getKey());
                data.add(purchase.getValue().toString());
            }
        }
        answer.putInt("RESPONSE_CODE", isBillingSupported(apiVersion, packageName, type));
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        // Unlike the store, no signature list or continuation token is returned here, and the
        // continuation token argument is ignored.
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        return answer;
    }
}
