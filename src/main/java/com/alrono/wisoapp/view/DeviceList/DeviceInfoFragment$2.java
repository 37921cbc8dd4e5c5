package com.alrono.wisoapp.view.DeviceList;

import com.alrono.wisoapp.framework.AppServices;

/**
 * Delayed battery read scheduled by scheduleBatteryRead.
 */
class DeviceInfoFragment$2 implements Runnable {
    final DeviceInfoFragment fragment;

    DeviceInfoFragment$2(DeviceInfoFragment deviceinfofragment) {
        fragment = deviceinfofragment;
    }

    @Override
    public void run() {
        // Skips the read when the device was removed in the meantime or its defaultSmsType is not
        // 1.
        if (AppServices.getBleDeviceManager().getDevice(fragment.deviceMac) != null && AppServices.getBleDeviceManager().getDevice(fragment.deviceMac).defaultSmsType == 1)
            AppServices.getBleDeviceManager().readBattery(fragment.deviceMac);
    }
}
