package com.alrono.wisoapp.framework.exchangeEngine.serverEvent;

import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.emergencyEvent.EmergencyFromEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.emergencyEvent.EmergencyToEvent;

/**
 * Told by the exchange engine when an emergency event's request has finished.
 */
public interface ExchangeEmergencyListener {
    void onEmergencyEventSentFinish(boolean success, EmergencyToEvent toEvent, EmergencyFromEvent fromEvent);
}
