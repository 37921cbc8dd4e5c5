/*
 * Jackson maps a server reply onto these fields and skips unknown properties; url stays empty when
 * the reply omits it.
 */
package com.alrono.wisoapp.framework.exchangeEngine.serverEvent;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CheckUserAudioFromEvent {
    public String result;
    public String message;
    public String url = "";
    public int error_code;
}
