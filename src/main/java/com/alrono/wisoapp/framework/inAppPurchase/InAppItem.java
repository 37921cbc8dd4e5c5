/*
 * Reads productId, title and price from a product details JSON string; a missing key gives an
 * empty string, and purchased is never set here.
 */
package com.alrono.wisoapp.framework.inAppPurchase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product the store sells, read from its details JSON.
 */
public class InAppItem {
    public String productId;
    public String title;
    public String price;
    public boolean purchased;

    /**
     * Malformed JSON throws here, and the inventory query turns that into a failed result.
     */
    public InAppItem(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        productId = o.optString("productId");
        title = o.optString("title");
        price = o.optString("price");
    }

    public String getSku() {
        return productId;
    }

    public String getPrice() {
        return price;
    }
}
