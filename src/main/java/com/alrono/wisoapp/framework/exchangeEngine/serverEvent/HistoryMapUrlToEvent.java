/*
 * Outgoing event keyed by an emergency id, with its reply type given as HistoryMapUrlFromEvent;
 * the constructor sets only the id, leaving user_name null until assigned.
 */
package com.alrono.wisoapp.framework.exchangeEngine.serverEvent;

public class HistoryMapUrlToEvent extends ToServerEvent{
    public long emergency_id;
    public String user_name;

    public HistoryMapUrlToEvent(long emergencyId) {
        emergency_id = emergencyId;
    }


    @Override
    public Class getFromClass() {
        return HistoryMapUrlFromEvent.class;
    }
}
