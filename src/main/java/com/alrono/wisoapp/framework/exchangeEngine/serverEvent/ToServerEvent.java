/*
 * Base for outgoing events; each subclass names its reply type through getFromClass.
 */
package com.alrono.wisoapp.framework.exchangeEngine.serverEvent;

public abstract class ToServerEvent extends ServerEvent {

    public abstract Class getFromClass();
}
