package com.alrono.wisoapp.framework.exchangeEngine.serverEvent.historyEvent;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * One SMS event of a past emergency, with each recipient's delivery status.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class HistorySmsEvent {
    public String type;
    public String category;
    public String content;
    public List<HistorySmsRecipient> recipients = new ArrayList<>();

    public List<HistorySmsRecipient> getHistoryRecipients() {
        return recipients;
    }
}
