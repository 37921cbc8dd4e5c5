/*
 * Callback for consumeAsync, given the purchase it was asked to consume and the store's result.
 */
package com.alrono.wisoapp.framework.inAppPurchase;

public interface ConsumeFinishedListener {
    void onConsumeFinished(InAppPurchase purchase, InAppResult result);
}
