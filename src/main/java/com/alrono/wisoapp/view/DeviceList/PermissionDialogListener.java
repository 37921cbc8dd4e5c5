/*
 * Handles the positive button of the call-phone permission dialog from showPermissionDialog. With
 * retry set, it asks for the permission again through requestCallPermission; otherwise it opens
 * the system details screen for this app so the user can grant the permission there. Nothing
 * happens once the fragment has no activity.
 */
package com.alrono.wisoapp.view.DeviceList;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

class PermissionDialogListener implements DialogInterface.OnClickListener
{
    final ContactPickerFragment owner;
    final boolean retry;
    PermissionDialogListener(ContactPickerFragment owner,boolean retry)
    {
        this.owner = owner;
        this.retry = retry;
    }
    public void onClick(DialogInterface dialog, int which)
    {
        if (owner.getActivity() != null)
        {
            if (retry)
                owner.requestCallPermission();
            else
            {
                Intent intent = new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", owner.getActivity().getPackageName(), null);
                intent.setData(uri);
                owner.getActivity().startActivityForResult(intent, 3002);
            }
        }
    }
}
