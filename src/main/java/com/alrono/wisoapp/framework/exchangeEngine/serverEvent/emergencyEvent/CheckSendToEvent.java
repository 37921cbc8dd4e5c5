package com.alrono.wisoapp.framework.exchangeEngine.serverEvent.emergencyEvent;

import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.ToServerEvent;

/**
 * Asks how many of an emergency's SMS and e-mails were sent.
 */
public class CheckSendToEvent extends ToServerEvent {
    public long emergency_id;
    public int api_version;

    public CheckSendToEvent(long emergencyId) {
        emergency_id = emergencyId;
    }

    @Override
    public Class getFromClass() {
        return CheckSendFromEvent.class;
    }
}
