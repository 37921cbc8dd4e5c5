/*
 * Jackson-mapped email recipient in a history entry. It adds the start time, client time, send
 * status and error message to the inherited recipient fields.
 */
package com.alrono.wisoapp.framework.exchangeEngine.serverEvent.historyEvent;

import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.emergencyEvent.EmailEvent;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)

public class HistoryEmailRecipient extends EmailEvent.Recipient
{
    public String start_time;
    public String client_time;
    public String status;
    public String error_message;
}
