package com.alrono.wisoapp.view.DeviceList;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;

/**
 * Done button handler. It opens the edit screen, requesting GET_ACCOUNTS first where runtime
 * permissions apply.
 */
class DeviceInfoFragment$3 implements android.view.View.OnClickListener {
    final DeviceInfoFragment fragment;

    DeviceInfoFragment$3(DeviceInfoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {

        // Below API 23 permissions are granted at install, so the edit screen opens directly.
        if (Build.VERSION.SDK_INT >= 23) {
            if (fragment.getActivity().checkSelfPermission(Manifest.permission.GET_ACCOUNTS)
                    == PackageManager.PERMISSION_GRANTED) {
                fragment.openEditDevice();
            } else {
                fragment.requestAccountPermission();
            }
        } else {
            fragment.openEditDevice();
        }
    }
}
