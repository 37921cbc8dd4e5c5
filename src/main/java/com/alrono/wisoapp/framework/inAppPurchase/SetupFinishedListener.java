/*
 * Callback for startSetup, run on the main looper once the posted setup check has run.
 */
package com.alrono.wisoapp.framework.inAppPurchase;

public interface SetupFinishedListener {
    void onIabSetupFinished(InAppResult result);
}
