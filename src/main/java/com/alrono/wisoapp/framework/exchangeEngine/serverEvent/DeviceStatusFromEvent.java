/*
 * Holds result and message read from JSON, skipping any unknown keys on read.
 */
package com.alrono.wisoapp.framework.exchangeEngine.serverEvent;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties (ignoreUnknown = true)
public class DeviceStatusFromEvent  {
    public String result;
    public String message;
}
