/*
 * Starts a contact picker for one of the fragment's slots, choosing the contacts data URI from the
 * display type; the result comes back through the owner's activity result with request code 3002.
 * The slot is written to the static ContactPickerFragment.pickSlot before anything else, so the
 * result handler can tell which slot the pick is for.
 */
package com.alrono.wisoapp.view.DeviceList;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.ContactsContract;
import android.view.View;

public class PickContactClickListener implements View.OnClickListener {
    final ContactPickerFragment owner;
    PickContactDisplayType displayType;
    private int slot;

    public PickContactClickListener(ContactPickerFragment owner, PickContactDisplayType displayType, int slot) {
        this.owner = owner;
        this.displayType = displayType;
        this.slot = slot;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_PICK);
        ContactPickerFragment.pickSlot = slot;

        if (displayType == PickContactDisplayType.PICK_CONTACT_DISPLAY_TYPE_SMS) {

            intent.setData(ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        } else if (displayType == PickContactDisplayType.PICK_CONTACT_DISPLAY_TYPE_EMAIL) {

            owner.emailUri = ContactsContract.CommonDataKinds.Email.CONTENT_URI;
            intent.setData(ContactsContract.CommonDataKinds.Email.CONTENT_URI);
            // Fall back to the plain contacts list when no app handles the email picker
            if (owner.isIntentResolvable(intent) == false) {
                owner.emailUri = ContactsContract.Contacts.CONTENT_URI;
                intent.setData(ContactsContract.Contacts.CONTENT_URI);
            }
        } else if (displayType == PickContactDisplayType.PICK_CONTACT_DISPLAY_TYPE_CALL) {
            // From Android M on, CALL_PHONE is a runtime permission, so the call picker opens only
            // once it is granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (owner.getActivity().checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                    intent.setData(ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
                } else {
                    // Without the permission, a request is made while callPermissionCount is 0 or
                    // 1; from 2 on, the owner's permission dialog is shown instead. Either way, no
                    // picker is launched.
                    if (owner.callPermissionCount < 2) {
                        owner.requestCallPermission();
                    } else {
                        owner.showPermissionDialog(false);
                    }
                    return;
                }
            } else {
                // Before M, permissions are granted at install, so the phone picker opens
                // directly.
                intent.setData(ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
            }
        }

        owner.startActivityForResult(intent, 3002);
    }
}
