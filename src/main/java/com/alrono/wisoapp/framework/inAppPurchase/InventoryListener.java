/*
 * Callback for queryInventoryAsync; the inventory is null when the query failed.
 */
package com.alrono.wisoapp.framework.inAppPurchase;

public interface InventoryListener {
    void onQueryInventoryFinished(InAppResult result, InAppInventory inventory);
}
