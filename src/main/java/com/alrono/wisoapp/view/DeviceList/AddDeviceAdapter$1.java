package com.alrono.wisoapp.view.DeviceList;

import android.bluetooth.BluetoothDevice;

/**
 * Adds a scanned device only if the list lacks an equal one. The list is refreshed only when it
 * changes.
 */
class AddDeviceAdapter$1 implements Runnable
{
    final AddDeviceAdapter adapter;
    final BluetoothDevice device;

    AddDeviceAdapter$1(AddDeviceAdapter addDeviceAdapter, BluetoothDevice bluetoothdevice)
    {
        adapter = addDeviceAdapter;
        device = bluetoothdevice;
    }

    @Override
    public void run()
    {
        if (!adapter.devices.contains(device))
        {
            adapter.devices.add(device);
            adapter.notifyDataSetChanged();
        }
    }
}
