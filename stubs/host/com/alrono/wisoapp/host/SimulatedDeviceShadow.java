/*
 * Device stand-in: a remote device as the phone sees it. connectGatt starts a link to the
 * SimulatedButton at that address, and the name is the button's.
 */
package com.alrono.wisoapp.host;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

@Implements(BluetoothDevice.class)
public class SimulatedDeviceShadow extends ShadowBluetoothDevice {
    @RealObject
    private BluetoothDevice device;

    @Implementation
    @Override
    protected BluetoothGatt connectGatt(Context context, boolean autoConnect, BluetoothGattCallback callback) {
        BluetoothGatt gatt = super.connectGatt(context, autoConnect, callback);
        ((SimulatedGattShadow) Shadow.extract(gatt)).connect();
        return gatt;
    }

    @Implementation
    @Override
    protected String getName() {
        SimulatedButton button = SimulatedButton.at(device.getAddress());
        return button != null ? button.name : super.getName();
    }
}
