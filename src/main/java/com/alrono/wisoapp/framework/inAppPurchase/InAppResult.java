/*
 * Pairs a billing response code with a message. Only code 0 counts as success, so every other
 * store code and every code made by the helper reads as failure.
 */
package com.alrono.wisoapp.framework.inAppPurchase;

/**
 * Outcome of a billing operation: the store's response code and a message.
 */
public class InAppResult {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    /**
     * Errors made by the helper are this base minus a small offset: -1002 for a JSON error, -1003
     * for a mismatched SKU, -1005 for an incomplete purchase.
     */
    public static final int IABHELPER_ERROR_BASE = -1000;

    private final int response;
    private final String message;

    public InAppResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return response == BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }
}
