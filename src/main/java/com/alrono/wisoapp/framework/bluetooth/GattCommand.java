/*
 * Groups a GATT characteristic, its BluetoothGatt connection, a count and a flags byte with the
 * owning BleConnectionHelper; the constructor leaves flags at zero.
 */
package com.alrono.wisoapp.framework.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Maintains data for a GATT command
 */
class GattCommand {

	public BluetoothGattCharacteristic characteristic;
	public BluetoothGatt gatt;
	public byte flags;
	public int count;

	final BleConnectionHelper owner;

	// constructor
	GattCommand(BleConnectionHelper owner, BluetoothGattCharacteristic characteristic, BluetoothGatt gatt, int count) {
		this.owner = owner;
		this.count = count;
		this.characteristic = characteristic;
		this.gatt = gatt;
	}
}
