package com.alrono.wisoapp.framework.exchangeEngine.serverEvent.emergencyEvent;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Reply to an emergency event; emergency_id is assigned by the server on "start".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EmergencyFromEvent {
    public String result;
    public String message;
    public long emergency_id;
    public long sms_id;
    public long email_id;
    public String map_url;
    public String url;
}
