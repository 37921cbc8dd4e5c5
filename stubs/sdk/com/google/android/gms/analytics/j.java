/* Stand-in for Google Analytics' screen-view builder (not served), under its shipped short name. */
package com.google.android.gms.analytics;

import com.google.android.gms.analytics.ecommerce.Product;

import java.util.HashMap;
import java.util.Map;

public class j {
    private final Map<String, String> hit = new HashMap<>();
    private int products;

    public j() {
        hit.put("&t", "screenview");
    }

    public j addProduct(Product product) {
        products++;
        hit.putAll(product.toHit("&pr" + products));
        return this;
    }

    public Map<String, String> build() {
        return new HashMap<>(hit);
    }
}
