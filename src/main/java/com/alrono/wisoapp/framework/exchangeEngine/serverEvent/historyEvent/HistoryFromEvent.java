/*
 * Reply to HistoryToEvent: the JSON "emergencies" array is read into itenEvents, which stays an
 * empty list when the reply has no such field.
 */
package com.alrono.wisoapp.framework.exchangeEngine.serverEvent.historyEvent;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class HistoryFromEvent {
    public String result;
    public String message;

    @JsonProperty("emergencies")
    public List<HistoryItemEvent> itenEvents = new ArrayList<>();
}
