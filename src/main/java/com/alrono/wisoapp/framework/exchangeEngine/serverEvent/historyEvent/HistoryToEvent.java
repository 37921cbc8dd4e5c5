/*
 * Request for past emergencies that carries api_version; getFromClass names HistoryFromEvent as
 * the reply type.
 */
package com.alrono.wisoapp.framework.exchangeEngine.serverEvent.historyEvent;

import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.ToServerEvent;

/**
 * Asks for the user's past emergencies.
 */
public class HistoryToEvent extends ToServerEvent {
    public int api_version;

    @Override
    public Class getFromClass() {
        return HistoryFromEvent.class;
    }
}
