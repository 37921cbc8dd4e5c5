/*
 * Outgoing event carrying a device's MAC address and type, paired with DeviceStatusFromEvent
 * through getFromClass.
 */
package com.alrono.wisoapp.framework.exchangeEngine.serverEvent;

public class DeviceStatusToEvent extends ToServerEvent {

    public String mac_address;
    public String device_type;

    @Override
    public Class getFromClass() {
        return DeviceStatusFromEvent.class;
    }
}
