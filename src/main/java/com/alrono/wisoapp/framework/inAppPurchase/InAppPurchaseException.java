/*
 * Checked exception that carries an InAppResult. Every constructor ends in the last one, so the
 * result is always stored and its message becomes the exception message.
 */
package com.alrono.wisoapp.framework.inAppPurchase;

public class InAppPurchaseException extends Exception {
    InAppResult result;
    public InAppPurchaseException(int responseCode, String message) {
        this(new InAppResult(responseCode, message));
    }
    public InAppPurchaseException(int responseCode, String message, Exception cause) {
        this(new InAppResult(responseCode, message), cause);
    }
    public InAppPurchaseException(InAppResult r) {
        this(r, null);
    }
    public InAppPurchaseException(InAppResult r, Exception cause) {
        super(r.getMessage(), cause);
        result = r;
    }
    public InAppResult getResult() { return result; }
}
