/*
 * Reply to an emergency send, with the emergency id, result text and per-channel counts read from
 * the JSON keys email_send_result and sms_send_result.
 */
package com.alrono.wisoapp.framework.exchangeEngine.serverEvent.emergencyEvent;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties (ignoreUnknown = true)
public class CheckSendFromEvent {
    public long emergency_id;
    public String result;
    public String message;
    @JsonProperty("email_send_result")
    public EmailSendResult emailResult;
    @JsonProperty("sms_send_result")
    public SmsSendResult smsResult;

    // Counts are ints, so any key absent from the JSON leaves its count at 0.
    public static class EmailSendResult {
        public int total_count;
        public int fail_count;
        public int success_count;
    }

    public static class SmsSendResult {
        public int total_count;
        public int fail_count;
        public int success_count;
    }
}
