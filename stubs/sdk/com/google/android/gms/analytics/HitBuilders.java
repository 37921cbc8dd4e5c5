/* Stand-in for Google Analytics (not served): builds an event or screen-view hit as its parameter map. */
package com.google.android.gms.analytics;

import com.google.android.gms.analytics.ecommerce.Product;

import java.util.HashMap;
import java.util.Map;

public final class HitBuilders {
    private HitBuilders() {
    }

    public static class EventBuilder {
        private final Map<String, String> hit = new HashMap<>();

        public EventBuilder() {
            hit.put("&t", "event");
        }

        public EventBuilder setCategory(String category) {
            hit.put("&ec", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            hit.put("&ea", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            hit.put("&el", label);
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>(hit);
        }
    }

    public static class ScreenViewBuilder {
        private final Map<String, String> hit = new HashMap<>();
        private int products;

        public ScreenViewBuilder() {
            hit.put("&t", "screenview");
        }

        public ScreenViewBuilder addProduct(Product product) {
            products++;
            hit.putAll(product.toHit("&pr" + products));
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>(hit);
        }
    }
}
