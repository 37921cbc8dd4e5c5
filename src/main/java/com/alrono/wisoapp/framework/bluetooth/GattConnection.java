package com.alrono.wisoapp.framework.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.HashMap;
import java.util.Map;

/**
 * Maintains data for a connected GATT device
 */
class GattConnection {

	public BluetoothGatt gatt; // a reference to the BLE GATT object
	public Map<String, BluetoothGattCharacteristic> characteristics; // a map of our cached characteristics

	final BleConnectionHelper owner; // a reference to the BLE connection helper

	/**
	 * Each connection starts with an empty characteristic cache, so nothing from an earlier GATT
	 * object is reused.
	 */
	public GattConnection(BleConnectionHelper owner, BluetoothGatt gatt) {
		this.owner = owner;
		characteristics = new HashMap<String, BluetoothGattCharacteristic>();
		this.gatt = gatt;
	}
}
