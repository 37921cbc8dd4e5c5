package com.alrono.wisoapp.framework.exchangeEngine.serverEvent.historyEvent;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * One e-mail event of a past emergency, with each recipient's delivery status.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class HistoryEmailEvent {
    public String type;
    public String category;
    public String content;
    public List<HistoryEmailRecipient> recipients = new ArrayList<>();

    public List<HistoryEmailRecipient> getHistoryRecipients() {
        return recipients;
    }
}
