package com.alrono.wisoapp.view.DeviceList;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Positive button of the account-permission dialog. retry selects asking again or opening the app
 * settings.
 */
class DeviceInfoFragment$4 implements DialogInterface.OnClickListener {
    final DeviceInfoFragment fragment;
    final boolean retry;

    DeviceInfoFragment$4(DeviceInfoFragment deviceinfofragment, boolean flag) {
        fragment = deviceinfofragment;
        retry = flag;
    }

    @Override
    public void onClick(DialogInterface dialoginterface, int i) {
        // Does nothing once the fragment is detached, since getActivity() is then null.
        if (fragment.getActivity() != null)
            if (retry) {
                fragment.requestAccountPermission();
            } else {
                Intent intent = new Intent();
                // 268435456 is Intent.FLAG_ACTIVITY_NEW_TASK.
                intent.addFlags(268435456);
                intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                Uri uri = Uri.fromParts("package", fragment.getActivity().getPackageName(), null);
                intent.setData(uri);
                // Reuses request code 103, the same code the permission request uses.
                fragment.getActivity().startActivityForResult(intent, 103);
            }
    }
}
