/*
 * Stand-in for the store's in-app billing service (the service behind
 * com.android.vending.billing.IInAppBillingService, part of the store app, which is absent here).
 * It serves the calls the app's BillingUtils makes and keeps its own record of what is owned: it
 * supports in-app items, owns nothing (so every research stays unpaid), answers a buy request with
 * the store's purchase screen for that item, and refuses to consume what is not owned. Only a
 * test's own call (own) records an owned item; such a purchase still carries the signature the
 * test gives, and the app checks it against its own key.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class BillingServiceStandIn extends IInAppBillingService.Stub {
    public static final String PURCHASE_ACTION = "com.android.vending.billing.PURCHASE";

    private static final int OK = 0;
    private static final int BILLING_UNAVAILABLE = 3;
    private static final int DEVELOPER_ERROR = 5;
    private static final int ITEM_ALREADY_OWNED = 7;
    private static final int ITEM_NOT_OWNED = 8;

    private final Context context;
    /** purchase token → {purchase JSON, signature}, in the order they were bought. */
    private final Map<String, String[]> owned = new LinkedHashMap<>();

    public BillingServiceStandIn(Context context) {
        this.context = context.getApplicationContext();
    }

    /** A test's own call: the store now holds this purchase. */
    public synchronized void own(String purchaseToken, String purchaseJson, String signature) {
        owned.put(purchaseToken, new String[]{purchaseJson, signature});
    }

    public synchronized boolean isOwned(String purchaseToken) {
        return owned.containsKey(purchaseToken);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", skusBundle == null ? DEVELOPER_ERROR : OK);
        answer.putStringArrayList("DETAILS_LIST", new ArrayList<>());
        return answer;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                                            String developerPayload) {
        Bundle answer = new Bundle();
        for (String[] purchase : owned.values()) {
            if (purchase[0].contains("\"productId\":\"" + sku + "\"")) {
                answer.putInt("RESPONSE_CODE", ITEM_ALREADY_OWNED);
                return answer;
            }
        }
        if (sku == null || !"inapp".equals(type)) {
            answer.putInt("RESPONSE_CODE", DEVELOPER_ERROR);
            return answer;
        }
        Intent screen = new Intent(PURCHASE_ACTION)
                .setPackage("com.android.vending")
                .putExtra("packageName", packageName)
                .putExtra("sku", sku)
                .putExtra("developerPayload", developerPayload);
        answer.putInt("RESPONSE_CODE", OK);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, sku.hashCode(), screen,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        if ("inapp".equals(type)) {
            for (String[] purchase : owned.values()) {
                String json = purchase[0];
                int at = json.indexOf("\"productId\":\"") + 13;
                skus.add(at < 13 ? "" : json.substring(at, json.indexOf('"', at)));
                data.add(json);
                signatures.add(purchase[1]);
            }
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", OK);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? OK : ITEM_NOT_OWNED;
    }
}
