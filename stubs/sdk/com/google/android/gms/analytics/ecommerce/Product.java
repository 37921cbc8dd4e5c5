/* Stand-in for Google Analytics (not served): a product sent with a hit. */
package com.google.android.gms.analytics.ecommerce;

import java.util.HashMap;
import java.util.Map;

public class Product {
    private String category;
    private String id;

    public Product setCategory(String value) {
        category = value;
        return this;
    }

    public Product setId(String value) {
        id = value;
        return this;
    }

    public Map<String, String> toHit(String prefix) {
        Map<String, String> hit = new HashMap<>();
        hit.put(prefix + "id", id);
        hit.put(prefix + "ca", category);
        return hit;
    }
}
