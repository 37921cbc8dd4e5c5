/*
 * Handles the positive button of the storage rationale dialog and does nothing once the fragment
 * is detached. With retry it asks for the permission again, which also raises the stored request
 * count; otherwise it opens the system details page for this app under request code 104.
 */
package com.alrono.wisoapp.view.DeviceList;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

class PermissionRationaleClickListener implements DialogInterface.OnClickListener {

    final DeviceEditFragment fragment;
    final boolean retry;
    PermissionRationaleClickListener(DeviceEditFragment fragment, boolean retry){
        this.fragment = fragment;
        this.retry = retry;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (fragment.getActivity() == null){
            return;
        }
        if (retry){
            fragment.requestStoragePermission();
        }else {
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", fragment.getActivity().getPackageName(), null);
            intent.setData(uri);
            fragment.getActivity().startActivityForResult(intent, 104);
        }
    }
}
