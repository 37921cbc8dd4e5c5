package com.alrono.wisoapp.framework.network;

/**
 * Posted when the phone goes online ("network_connect") or offline ("network_disconnect").
 */
public class NetworkEvent {
    public static final String ACTION_CONNECT = "network_connect";
    public static final String ACTION_DISCONNECT = "network_disconnect";

    public final String action;

    public NetworkEvent(String action) {
        this.action = action;
    }
}
