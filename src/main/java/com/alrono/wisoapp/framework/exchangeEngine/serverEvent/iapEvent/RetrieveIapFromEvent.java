package com.alrono.wisoapp.framework.exchangeEngine.serverEvent.iapEvent;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The SMS plan: type is free, subscribed or block; subscribe_type is the period in days.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RetrieveIapFromEvent {
    public String result;
    public String message;
    public String type;
    public int free_count;
    public String subscribe_date;
    public int subscribe_type;
}
