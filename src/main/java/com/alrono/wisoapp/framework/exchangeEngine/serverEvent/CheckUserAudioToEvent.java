package com.alrono.wisoapp.framework.exchangeEngine.serverEvent;

/**
 * Asks for the URL of an emergency's recording.
 */
public class CheckUserAudioToEvent extends ToServerEvent {
    public long emergency_id;

    public CheckUserAudioToEvent(long emergencyId) {
        emergency_id = emergencyId;
    }

    @Override
    public Class getFromClass() {
        return CheckUserAudioFromEvent.class;
    }
}
