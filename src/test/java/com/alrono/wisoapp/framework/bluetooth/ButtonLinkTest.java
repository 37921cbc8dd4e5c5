package com.alrono.wisoapp.framework.bluetooth;

import com.alrono.wisoapp.SignedInBase;
import com.alrono.wisoapp.framework.AppServices;
import com.alrono.wisoapp.framework.database.Device;
import com.alrono.wisoapp.host.FreshProcessRunner;
import com.alrono.wisoapp.host.SimulatedButton;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(FreshProcessRunner.class)
public class ButtonLinkTest extends SignedInBase {
    static final String WHISTLE = "AA:BB:CC:00:00:01";
    static final String COMPANION = "AA:BB:CC:00:00:02";

    static Device store(String mac, String name) {
        Device device = new Device();
        device.deviceName = name;
        device.macAddress = mac;
        device.active = true;
        device.registerDate = "2026-12-01T08:00:00Z";
        device.save();
        return device;
    }

    @Override
    protected void beforeLaunch() {
        store(WHISTLE, "WISO");
        store(COMPANION, "Safety Companion");
        SimulatedButton.add(WHISTLE, "WISO", 150, "A1.0.60");
        SimulatedButton.add(COMPANION, "Safety Companion", 160, "B1.0.61");
    }

    private int state(String mac) {
        return AppServices.getBleDeviceManager().getDevice(mac).defaultSmsType;
    }

    @Test
    public void storedButtonsComeOnline() {
        host.runFor(Duration.ofSeconds(10));

        assertEquals(1, state(WHISTLE));
        assertEquals(1, state(COMPANION));
        assertTrue(SimulatedButton.at(WHISTLE).writes.contains(SimulatedButton.OAD_IDENTIFY + ":01"));
    }
}
