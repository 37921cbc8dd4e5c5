/*
 * Carries the account's id and name, both set by the constructor; getFromClass names
 * RegisterFromEvent as the type of its reply.
 */
package com.alrono.wisoapp.framework.exchangeEngine.serverEvent;

/**
 * Registers the signed-in account; sent without stored credentials.
 */
public class RegisterToEvent extends ToServerEvent {
    public String id;
    public String name;

    public RegisterToEvent(String id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public Class getFromClass() {
        return RegisterFromEvent.class;
    }
}
