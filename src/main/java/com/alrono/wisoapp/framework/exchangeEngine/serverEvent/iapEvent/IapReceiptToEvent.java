/*
 * Carries api_version and a list of receipts that starts empty. Each receipt pairs the purchase
 * data with its signature and response code, named like the extras and JSON keys the billing
 * helper reads. getFromClass names IapReceiptFromEvent as the reply type.
 */
package com.alrono.wisoapp.framework.exchangeEngine.serverEvent.iapEvent;

import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.ToServerEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends the store's purchase receipts to the server.
 */
public class IapReceiptToEvent extends ToServerEvent {
    public int api_version;
    public List<GoogleReceipt> receipts = new ArrayList<>();

    @Override
    public Class getFromClass() {
        return IapReceiptFromEvent.class;
    }

    public static class GoogleReceipt {
        public InappPurchaseData INAPP_PURCHASE_DATA;
        public String INAPP_DATA_SIGNATURE;
        public int RESPONSE_CODE;
    }

    public static class InappPurchaseData {
        public String orderId;
        public String packageName;
        public String productId;
        public long purchaseTime;
        public int purchaseState;
        public String developerPayload;
        public String purchaseToken;
    }
}
