package com.alrono.wisoapp.view.DeviceList;

import android.content.DialogInterface;

import com.alrono.wisoapp.Util.events.AppEvent;
import com.alrono.wisoapp.Util.events.EventCommand;
import com.alrono.wisoapp.framework.AppServices;

import de.greenrobot.event.EventBus;

/**
 * Handles confirmation of device removal from the confirm dialog.
 */
class DeviceInfoFragment$1$1 implements DialogInterface.OnClickListener {
    final DeviceInfoFragment$1 parent;

    DeviceInfoFragment$1$1(DeviceInfoFragment$1 deviceinfofragment1) {
        parent = deviceinfofragment1;
    }

    @Override
    public void onClick(DialogInterface dialoginterface, int i) {
        // The device is removed before the events are posted, so listeners reacting to
        // DEVICE_DATA_CHANGE see it gone.
        AppServices.getBleDeviceManager().removeDevice(parent.fragment.deviceMac);
        EventBus.getDefault().post(new AppEvent<>(EventCommand.POP_TO_MAIN));
        EventBus.getDefault().post(new AppEvent<>(EventCommand.DEVICE_DATA_CHANGE));
    }
}
