/*
 * Holds a BLE device's name and address beside a BleDeviceManager reference and has no behaviour
 * of its own.
 */
package com.alrono.wisoapp.framework.bluetooth;

class FirmwareUpdater {

    String address;
    String name;
    final BleDeviceManager manager;

    FirmwareUpdater(BleDeviceManager manager, String name, String address) {
        this.manager = manager;
        this.address = address;
        this.name = name;
    }
}
