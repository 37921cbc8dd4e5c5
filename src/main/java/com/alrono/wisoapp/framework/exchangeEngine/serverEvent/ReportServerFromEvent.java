/*
 * Reply holding only a result and a message; any other JSON fields are ignored.
 */
package com.alrono.wisoapp.framework.exchangeEngine.serverEvent;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ReportServerFromEvent {
    public String result;
    public String message;
}
