/*
 * Request with no fields of its own; getFromClass names RetrieveIapFromEvent as the reply type,
 * which UserProfileFragment displays.
 */
package com.alrono.wisoapp.framework.exchangeEngine.serverEvent.iapEvent;

import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.ToServerEvent;

/**
 * Asks for the user's SMS plan.
 */
public class RetrieveIapToEvent extends ToServerEvent {
    @Override
    public Class getFromClass() {
        return RetrieveIapFromEvent.class;
    }
}
