package com.alrono.wisoapp.framework.exchangeEngine.serverEvent;

/**
 * Asks the server to mail the user that a device's battery is low.
 */
public class NotifyEmailToEvent extends ToServerEvent {
    public String language;
    public String device_name;
    public String recipient_email;

    @Override
    public Class getFromClass() {
        return NotifyEmailFromEvent.class;
    }
}
