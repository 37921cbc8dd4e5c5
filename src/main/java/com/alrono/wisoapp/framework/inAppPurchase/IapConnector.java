/*
 * Wraps an in-app billing helper to list and buy recharge items and to report purchases to the
 * server. init creates the helper and starts its setup. getAllPurchaseItems queries item details,
 * running setup first when needed, and posts the inventory on the event bus. buyItem starts the
 * store purchase flow, whose result comes back through handleActivityResult to the purchase
 * listener. A success posts a subscribe event, shows a wait view, consumes the item and sends its
 * receipt through the exchange engine. A failure posts a failed receipt event on the main thread.
 * destroy disposes the helper and sets it to null, and the listeners check for that.
 */
package com.alrono.wisoapp.framework.inAppPurchase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alrono.wisoapp.Util.EventPayload;
import com.alrono.wisoapp.Util.EventType;
import com.alrono.wisoapp.Util.events.AppEvent;
import com.alrono.wisoapp.Util.events.EventCommand;
import com.alrono.wisoapp.framework.AbstractFramework;
import com.alrono.wisoapp.framework.AppServices;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.iapEvent.IapReceiptFromEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.iapEvent.IapReceiptToEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.iapEvent.IapReceiptToEvent.GoogleReceipt;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.iapEvent.IapReceiptToEvent.InappPurchaseData;
import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class IapConnector extends AbstractFramework {
    /**
     * Null before init and after destroy. The callbacks below test it, so a billing answer that
     * arrives after destroy has no effect.
     */
    InAppBillingHelper helper;


    public IapConnector(Context context) {
        super(context);
    }

    /**
     * Returns false when there is no helper, so the caller knows the result was not handled here.
     * Otherwise the helper decides whether the request code belongs to it.
     */
    public boolean handleActivityResult(int requestCode, int resultCode,
                                        Intent data) {
        return helper != null && helper.handleActivityResult(requestCode, resultCode, data);
    }

    PurchaseFinishedListener purchaseListener = new PurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(InAppResult result, InAppPurchase purchase) {
            if (purchase != null && purchase.extraData != null) {
            }

            if (helper != null && !result.isFailure()) {
                EventPayload payload = new EventPayload(EventType.SUBSCRIBE_SUCCESSFUL);
                // The purchased SKU travels as the payload source, so subscribers know which item
                // was bought.
                payload.source = purchase.getSku();

                EventBus.getDefault().post(payload);

                //show dialog before consume item
                EventBus.getDefault().post(new AppEvent<String>(EventCommand.SHOW_WAIT_VIEW));
                // The wait view is posted before consuming starts. The consume result goes to
                // consumeListener.
                helper.consumeAsync(purchase, consumeListener);

                //send purchase data to server
                sendPurchaseReceipt(purchase);

            } else if (helper != null) {
                // An unpaid or cancelled purchase gets the same failure answer as a refused
                // receipt, once the store's screen has gone and the list is resumed.
                final IapReceiptFromEvent failed = new IapReceiptFromEvent();
                failed.result = "fail";
                // Posting through a main-looper handler delivers the failure event on the UI
                // thread, after this callback has returned.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        EventBus.getDefault().post(failed);
                    }
                });
            }
        }
    };

    /**
     * Copies the purchase fields into the server's purchase-data shape. It then wraps them with
     * the signature as a Google receipt, the only one in the event, and hands the event to the
     * exchange engine.
     */
    private void sendPurchaseReceipt(InAppPurchase purchase) {
        InappPurchaseData purchaseData = new InappPurchaseData();
        purchaseData.orderId = purchase.getOrderId();
        purchaseData.packageName = purchase.getPackageName();
        purchaseData.productId = purchase.getSku();
        purchaseData.purchaseTime = purchase.getPurchaseTime();
        purchaseData.purchaseState = purchase.getPurchaseState();
        purchaseData.developerPayload = purchase.getDeveloperPayload();
        purchaseData.purchaseToken = purchase.getToken();

        GoogleReceipt receipt = new GoogleReceipt();
        receipt.INAPP_DATA_SIGNATURE = purchase.signature;
        // Zero is the billing API's OK response code, matching a purchase that reached this point
        // without failure.
        receipt.RESPONSE_CODE = 0;
        receipt.INAPP_PURCHASE_DATA = purchaseData;

        IapReceiptToEvent event = new IapReceiptToEvent();
        event.receipts.add(receipt);

        AppServices.getExchangeEngine().sendUserIapReceipt(event);
    }

    ConsumeFinishedListener consumeListener = new ConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(InAppPurchase purchase, InAppResult result) {
            if (helper == null) return;

            if (result.isSuccess()) {
            }
        }
    };


    /**
     * getAllPurchaseItems passes true so that the query it deferred runs once setup succeeds. If
     * setup fails, nothing is queried and no event is posted.
     */
    private void setupHelper(final boolean autoQueryItemDetail) {
        helper.startSetup(new SetupFinishedListener() {
            @Override
            public void onIabSetupFinished(InAppResult result) {
                if (!result.isSuccess()) {
                    return;
                }

                if (autoQueryItemDetail)
                    getAllPurchaseItems();
            }
        });
    }

    @Override
    public void destroy() {
        if (helper != null) {
            helper.dispose();
            helper = null;
        }
    }

    @Override
    public void init() {
        String key = "YOUR_BASE64_PUBLIC_KEY";

        helper = new InAppBillingHelper(getContext(), key);
        // Setup runs without a query, so item details load only when getAllPurchaseItems is
        // called.
        setupHelper(false);
    }

    /**
     * Buy a item in app
     *
     * @param act         Current Activity
     * @param itemId      product id
     * @param developerId the id need added to purchase receipt and send to server
     */
    public void buyItem(Activity act, String itemId, String developerId) {
        // 10001 is the request code for the store's purchase screen. The result comes back through
        // handleActivityResult, which passes it on to the helper.
        helper.launchPurchaseFlow(act, itemId, 10001, purchaseListener, developerId);
    }


    InventoryListener inventoryListener = new InventoryListener() {
        @Override
        public void onQueryInventoryFinished(InAppResult result, InAppInventory inv) {
            if (result.isFailure()) {
            } else {
                // Each SKU and its price are logged, and then the whole inventory is posted on the
                // event bus for subscribers to read.
                Set<String> skuSet = inv.skuMap.keySet();
                for (String key : skuSet) {
                    Log.d("thewiso", "key:" + key);
                    Log.d("thewiso", "price:" + inv.getSkuDetails(key).getPrice());
                }
                EventBus.getDefault().post(inv);
            }
        }
    };

    /**
     * Query the details of all purchasable items, setting up the helper first if needed
     */
    public void getAllPurchaseItems() {
        if (helper == null) return;

        // While the helper is not ready, setup runs with auto-query on. Its callback calls this
        // method again, which then takes the query branch.
        if (!helper.isHelperReady()) {
            setupHelper(true);
        } else {
            List<String> additionalSkuList = new ArrayList<String>();
            additionalSkuList.add("com.alrono.smartwhistle.recharge_sms_type_0");
            additionalSkuList.add("com.alrono.smartwhistle.recharge_sms_type_1");
            additionalSkuList.add("com.alrono.smartwhistle.recharge_sms_type_2");
            additionalSkuList.add("com.alrono.smartwhistle.recharge_sms_type_3");

            // Item details and purchases are reported to inventoryListener once the query
            // finishes.
            helper.queryInventoryAsync(true, additionalSkuList, inventoryListener);
        }
    }
}
