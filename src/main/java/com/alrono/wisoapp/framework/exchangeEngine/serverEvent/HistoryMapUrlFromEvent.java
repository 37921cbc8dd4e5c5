/*
 * Reply carrying a map URL; url defaults to empty and unknown JSON fields are ignored.
 */
package com.alrono.wisoapp.framework.exchangeEngine.serverEvent;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class HistoryMapUrlFromEvent {
    public String result;
    public String message;
    public String url = "";
}
