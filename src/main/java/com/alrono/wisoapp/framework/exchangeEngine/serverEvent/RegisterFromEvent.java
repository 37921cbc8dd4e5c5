/*
 * Reply fields for a registration request, including a security token; unknown JSON keys are
 * skipped when read.
 */
package com.alrono.wisoapp.framework.exchangeEngine.serverEvent;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties (ignoreUnknown = true)
public class RegisterFromEvent extends ServerEvent {
    public String result;
    public String message;
    public String security_token;
    public String type;
}
