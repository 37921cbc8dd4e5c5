/*
 * Outgoing report listing devices by name, MAC address and status, written under the JSON key
 * devices; its reply type is ReportServerFromEvent.
 */
package com.alrono.wisoapp.framework.exchangeEngine.serverEvent;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class ReportServerToEvent extends ToServerEvent {
    /**
     * Starts as an empty list rather than null, so devices can be added straight away.
     */
    @JsonProperty("devices")
    public List<ReportDevice> devices = new ArrayList<ReportDevice>();

    @Override
    public Class getFromClass() {
        return ReportServerFromEvent.class;
    }

    public static class ReportDevice {
        public String name;
        public String mac_address;
        public String status;
    }
}
