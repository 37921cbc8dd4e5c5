/*
 * Location sample holding a string location, a numeric accuracy and a timestamp string, carried
 * under the track key of EmergencyToEvent; unknown JSON keys are skipped when read.
 */
package com.alrono.wisoapp.framework.exchangeEngine.serverEvent.emergencyEvent;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties (ignoreUnknown = true)
public class TrackEvent {
    public String timestamp;
    public String location;
    public double accuracy;


    public TrackEvent(){}
    public TrackEvent(String location, double accuracy, String timestamp) {
        this.location = location;
        this.accuracy = accuracy;
        this.timestamp = timestamp;
    }
}
