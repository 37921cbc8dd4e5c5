/*
 * Filled by the billing helper's inventory query. Products go into skuMap and owned purchases into
 * the package-private purchaseMap, both keyed by SKU in insertion order.
 */
package com.alrono.wisoapp.framework.inAppPurchase;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The products and owned purchases a query found, keyed by SKU.
 */
public class InAppInventory {
    public final Map<String, InAppItem> skuMap = new LinkedHashMap<>();
    final Map<String, InAppPurchase> purchaseMap = new LinkedHashMap<>();

    public InAppItem getSkuDetails(String sku) {
        return skuMap.get(sku);
    }

    /**
     * Returns a new list each call, so changing it leaves the map untouched.
     */
    public List<InAppItem> getAllSkus() {
        return new ArrayList<>(skuMap.values());
    }

    public List<InAppPurchase> getAllPurchases() {
        return new ArrayList<>(purchaseMap.values());
    }
}
