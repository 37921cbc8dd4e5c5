/*
 * Stand-in for the Play Store's in-app billing service (billing can't be reached here). It lists
 * the products it sells and hands out a buy intent for each; its purchase screen answers unpaid
 * (user cancelled), unless a test's own call has set a purchase: then the screen answers
 * RESULT_OK with the purchase data, and the purchase stays owned until it is consumed.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class BillingStore {
    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_ITEM_UNAVAILABLE = 4;
    public static final int RESULT_ITEM_NOT_OWNED = 8;
    public static final String ACTION_BUY = "com.android.vending.billing.BUY";

    private static final Map<String, String[]> catalog = new LinkedHashMap<>();
    private static final Map<String, JSONObject> owned = new LinkedHashMap<>();
    private static String paidSku;

    static {
        catalog.put("com.alrono.smartwhistle.recharge_sms_type_0", new String[]{"10 SMS (WISO)", "$0.99"});
        catalog.put("com.alrono.smartwhistle.recharge_sms_type_1", new String[]{"30 SMS (WISO)", "$2.49"});
        catalog.put("com.alrono.smartwhistle.recharge_sms_type_2", new String[]{"60 SMS (WISO)", "$4.49"});
        catalog.put("com.alrono.smartwhistle.recharge_sms_type_3", new String[]{"120 SMS (WISO)", "$7.99"});
    }

    private BillingStore() {
    }

    /** A test's own call: the next purchase of this product is paid. */
    public static synchronized void setPurchase(String sku) {
        paidSku = sku;
    }

    public static synchronized List<String> getSkuDetails(List<String> skus) throws JSONException {
        List<String> details = new ArrayList<>();
        for (String sku : skus) {
            String[] product = catalog.get(sku);
            if (product != null) {
                details.add(new JSONObject().put("productId", sku).put("type", "inapp")
                        .put("title", product[0]).put("price", product[1]).toString());
            }
        }
        return details;
    }

    public static synchronized List<String> getPurchases() {
        List<String> purchases = new ArrayList<>();
        for (JSONObject purchase : owned.values()) {
            purchases.add(purchase.toString());
        }
        return purchases;
    }

    /** Answers RESULT_OK with a BUY_INTENT, the store's purchase screen, for every product it sells. */
    public static synchronized Bundle getBuyIntent(String packageName, String sku, String payload) throws JSONException {
        Bundle answer = new Bundle();
        if (!catalog.containsKey(sku)) {
            answer.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
        } else {
            Intent buy = new Intent(ACTION_BUY);
            buy.putExtra("packageName", packageName);
            buy.putExtra("productId", sku);
            buy.putExtra("developerPayload", payload);
            answer.putInt("RESPONSE_CODE", RESULT_OK);
            answer.putParcelable("BUY_INTENT", buy);
        }
        return answer;
    }

    /**
     * What the purchase screen hands back to the activity that started it: the purchase when a
     * test's own call has set it, which then stays owned until consumed; otherwise unpaid, as when
     * the user cancels.
     */
    public static synchronized Intent resultOf(Intent buyIntent) throws JSONException {
        Intent data = new Intent();
        String sku = buyIntent.getStringExtra("productId");
        if (!sku.equals(paidSku)) {
            data.putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
            return data;
        }
        paidSku = null;
        JSONObject purchase = new JSONObject().put("orderId", "GPA." + UUID.randomUUID()).put("packageName", buyIntent.getStringExtra("packageName"))
                .put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("developerPayload", buyIntent.getStringExtra("developerPayload")).put("purchaseToken", UUID.randomUUID().toString());
        owned.put(purchase.getString("purchaseToken"), purchase);
        data.putExtra("RESPONSE_CODE", RESULT_OK);
        data.putExtra("INAPP_PURCHASE_DATA", purchase.toString());
        data.putExtra("INAPP_DATA_SIGNATURE", "signature:" + purchase.getString("purchaseToken"));
        return data;
    }

    public static int resultCodeOf(Intent result) {
        return result.getIntExtra("RESPONSE_CODE", RESULT_USER_CANCELED) == RESULT_OK ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
    }

    public static synchronized int consumePurchase(String token) {
        return owned.remove(token) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
    }
}
