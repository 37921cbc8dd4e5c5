/*
 * Runs the store's billing calls. startSetup marks the helper ready unless dispose ran first, and
 * inventory queries and consumption run later as tasks on the main looper. A purchase spans
 * launchPurchaseFlow and handleActivityResult, and the pending purchase's request code, SKU and
 * listener are kept in fields between those two calls. Errors raised here use codes at or below
 * IABHELPER_ERROR_BASE, while codes from the store pass through unchanged.
 */
package com.alrono.wisoapp.framework.inAppPurchase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.android.vending.billing.BillingStore;

import org.json.JSONException;

import java.util.List;

/**
 * Talks to the store's billing service: setup, product and purchase queries, the purchase flow
 * (finished through handleActivityResult) and consumption. Listeners are called on the main thread.
 */
public class InAppBillingHelper {
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean setupDone;
    private boolean disposed;
    /**
     * Pending purchase state: it is written only when the store accepts a buy request, and
     * handleActivityResult reads it to match and report the result.
     */
    private int purchaseRequestCode;
    private String purchaseSku;
    private PurchaseFinishedListener purchaseListener;

    public InAppBillingHelper(Context context, String base64PublicKey) {
        // Keeps the application context, so the helper holds no passed-in activity.
        this.context = context.getApplicationContext();
    }

    public void startSetup(final SetupFinishedListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Decided when the posted task runs, not when startSetup is called, so a dispose
                // in between makes setup report failure with code -1000.
                setupDone = !disposed;
                listener.onIabSetupFinished(new InAppResult(setupDone ? InAppResult.BILLING_RESPONSE_RESULT_OK
                        : InAppResult.IABHELPER_ERROR_BASE, setupDone ? "Setup successful." : "Helper disposed."));
            }
        });
    }

    public boolean isHelperReady() {
        return setupDone && !disposed;
    }

    public void dispose() {
        disposed = true;
        setupDone = false;
        // With the listener dropped, a later handleActivityResult returns false and reports the
        // purchase to no one.
        purchaseListener = null;
    }

    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final InventoryListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                InAppInventory inventory = new InAppInventory();
                try {
                    for (String json : BillingStore.getPurchases()) {
                        // Owned purchases carry no signature here, and two purchases with the same
                        // SKU leave only the later one in the map.
                        InAppPurchase purchase = new InAppPurchase(json, null);
                        inventory.purchaseMap.put(purchase.getSku(), purchase);
                    }
                    if (querySkuDetails) {
                        for (String json : BillingStore.getSkuDetails(moreSkus)) {
                            InAppItem item = new InAppItem(json);
                            inventory.skuMap.put(item.getSku(), item);
                        }
                    }
                } catch (JSONException e) {
                    // A JSON error in any item abandons the whole query with code -1002 and a null
                    // inventory, dropping whatever was parsed before it.
                    listener.onQueryInventoryFinished(new InAppResult(InAppResult.IABHELPER_ERROR_BASE - 2, e.getMessage()), null);
                    return;
                }
                listener.onQueryInventoryFinished(new InAppResult(InAppResult.BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
            }
        });
    }

    /**
     * Asks the store for a buy intent and starts it for the given request code. A refusal is
     * reported to the listener at once.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, PurchaseFinishedListener listener, String extraData) {
        Bundle answer;
        try {
            answer = BillingStore.getBuyIntent(context.getPackageName(), sku, extraData);
        } catch (JSONException e) {
            listener.onIabPurchaseFinished(new InAppResult(InAppResult.IABHELPER_ERROR_BASE - 2, e.getMessage()), null);
            return;
        }
        int response = answer.getInt("RESPONSE_CODE");
        if (response != InAppResult.BILLING_RESPONSE_RESULT_OK) {
            listener.onIabPurchaseFinished(new InAppResult(response, "Unable to buy item"), null);
            return;
        }
        // Stored only after the store accepts, so a refused launch leaves any earlier pending
        // purchase in place.
        purchaseRequestCode = requestCode;
        purchaseSku = sku;
        purchaseListener = listener;
        // The result reaches this helper only if the activity's onActivityResult forwards it to
        // handleActivityResult with the same request code.
        act.startActivityForResult((Intent) answer.getParcelable("BUY_INTENT"), requestCode);
    }

    /**
     * Finishes a purchase flow; returns false when the result is not this helper's.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A result with any other request code, or one that arrives while no purchase is pending,
        // is left to the caller.
        if (requestCode != purchaseRequestCode || purchaseListener == null) {
            return false;
        }
        // The listener is cleared before it is called, so a second result for the same request
        // code returns false.
        PurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;
        if (data == null) {
            listener.onIabPurchaseFinished(new InAppResult(InAppResult.IABHELPER_ERROR_BASE - 2, "Null data in IAB result"), null);
            return true;
        }
        // A missing RESPONSE_CODE counts as OK, which leaves the decision to resultCode and the
        // purchase data.
        int response = data.getIntExtra("RESPONSE_CODE", InAppResult.BILLING_RESPONSE_RESULT_OK);
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        if (resultCode != Activity.RESULT_OK || response != InAppResult.BILLING_RESPONSE_RESULT_OK || purchaseData == null) {
            // Store errors keep their code. If the store said OK but the activity result is not
            // RESULT_OK or no data came back, the code becomes -1005; for example, a cancelled
            // flow with response 0.
            listener.onIabPurchaseFinished(new InAppResult(response != 0 ? response : InAppResult.IABHELPER_ERROR_BASE - 5, "Purchase not completed."), null);
            return true;
        }
        try {
            InAppPurchase purchase = new InAppPurchase(purchaseData, data.getStringExtra("INAPP_DATA_SIGNATURE"));
            // A purchase for a different SKU than the one launched is still passed on, with code
            // -1003.
            if (!purchaseSku.equals(purchase.getSku())) {
                listener.onIabPurchaseFinished(new InAppResult(InAppResult.IABHELPER_ERROR_BASE - 3, "Purchase is for another item."), purchase);
                return true;
            }
            listener.onIabPurchaseFinished(new InAppResult(InAppResult.BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        } catch (JSONException e) {
            listener.onIabPurchaseFinished(new InAppResult(InAppResult.IABHELPER_ERROR_BASE - 2, e.getMessage()), null);
        }
        return true;
    }

    public void consumeAsync(final InAppPurchase purchase, final ConsumeFinishedListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The store's code is reported as it is; only zero reads as a successful consume.
                int response = BillingStore.consumePurchase(purchase.getToken());
                listener.onConsumeFinished(purchase, new InAppResult(response, response == 0 ? "Successful consume" : "Error consuming"));
            }
        });
    }
}
