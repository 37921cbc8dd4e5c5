package com.alrono.wisoapp.view.DeviceList;

import android.app.AlertDialog;
import android.view.View;

import com.alrono.cn.wiso.R;

/**
 * Remove button handler. It asks for confirmation before the device is deleted.
 */
class DeviceInfoFragment$1 implements android.view.View.OnClickListener {
    final DeviceInfoFragment fragment;

    DeviceInfoFragment$1(DeviceInfoFragment deviceinfofragment) {
        fragment = deviceinfofragment;
    }

    @Override
    public void onClick(View view) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(fragment.getActivity());
        // Only the positive button removes the device. Cancel just closes the dialog.
        builder.setMessage(R.string.str_sz_del_device_settings).setPositiveButton(R.string.str_delete_device, new DeviceInfoFragment$1$1(this)).setNegativeButton(R.string.str_cancel, null);
        builder.create();
        builder.show();
    }
}
