package com.alrono.wisoapp.framework.exchangeEngine.serverEvent;

/**
 * Base of every server request and reply: the credentials the engine sets on each request.
 */
public abstract class ServerEvent {
    public String user_id;
    public String security_token;
}
