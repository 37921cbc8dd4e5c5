package com.alrono.wisoapp.framework.exchangeEngine.serverEvent.emergencyEvent;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The call part of an emergency: who is called and how the call went.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CallEvent {
    public String callee;
    public String phone_number;
    public String status;
    public String call_id = "0";

    public CallEvent() {
    }

    public CallEvent(CallEvent other) {
        callee = other.callee;
        phone_number = other.phone_number;
        status = other.status;
        call_id = other.call_id;
    }
}
