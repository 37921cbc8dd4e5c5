/*
 * Jackson-mapped record of one past emergency as read from the server: the user, sender and device
 * that raised it, its trigger, timing, state and flags, and the SMS, email, track and call details
 * gathered during it. Unknown JSON keys are skipped, so extra fields from the server do not break
 * parsing.
 */
package com.alrono.wisoapp.framework.exchangeEngine.serverEvent.historyEvent;

import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.emergencyEvent.CallEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.emergencyEvent.TrackEvent;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class HistoryItemEvent
{
    public String start_date;

    public long emergency_id;

    public String user_id;
    public String sender_name;
    public String device_type;
    public String device_mac;
    public String device_name;

    public String trigger;

    public String client_start_time;
    public String client_end_time;
    public String state;
    public String map_url;
    public String type;
    public String language;

    public boolean alarm;
    public boolean delayed;
    public boolean audio;



    /**
     * The JSON keys sms, email, track and call are read into these differently named fields. A key
     * missing from the JSON leaves its field null.
     */
    @JsonProperty("sms")
    public List<HistorySmsEvent> smsEvents;

    @JsonProperty("email")
    public List<HistoryEmailEvent> emailEvents;


    @JsonProperty("track")
    public List<TrackEvent> trackEvents;

    @JsonProperty("call")
    public CallEvent callEvent;

}
