/*
 * Callback for a purchase flow; purchase is null unless purchase data was parsed.
 */
package com.alrono.wisoapp.framework.inAppPurchase;

public interface PurchaseFinishedListener {
    void onIabPurchaseFinished(InAppResult result, InAppPurchase purchase);
}
