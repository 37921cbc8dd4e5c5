/*
 * Keeps the parsed purchase JSON and reads each field on demand. A missing key gives an empty
 * string or zero instead of an error.
 */
package com.alrono.wisoapp.framework.inAppPurchase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store reports it, with its signature.
 */
public class InAppPurchase {
    public final String signature;
    /**
     * Never set by this class.
     */
    public String extraData;
    /**
     * Parsed once in the constructor, so malformed JSON fails there and the getters cannot throw.
     */
    private final JSONObject data;

    public InAppPurchase(String json, String signature) throws JSONException {
        this.signature = signature;
        this.data = new JSONObject(json);
    }

    public String getOrderId() {
        return data.optString("orderId");
    }

    public String getPackageName() {
        return data.optString("packageName");
    }

    public String getSku() {
        return data.optString("productId");
    }

    public long getPurchaseTime() {
        return data.optLong("purchaseTime");
    }

    public int getPurchaseState() {
        return data.optInt("purchaseState");
    }

    public String getDeveloperPayload() {
        return data.optString("developerPayload");
    }

    /**
     * consumeAsync passes this token to the store; it is empty when the JSON lacks purchaseToken.
     */
    public String getToken() {
        return data.optString("purchaseToken");
    }
}
