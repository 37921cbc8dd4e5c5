/*
 * Reply to IapReceiptToEvent with a result and a message; unknown JSON fields are ignored.
 */
package com.alrono.wisoapp.framework.exchangeEngine.serverEvent.iapEvent;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class IapReceiptFromEvent {
    public String result;
    public String message;
}
