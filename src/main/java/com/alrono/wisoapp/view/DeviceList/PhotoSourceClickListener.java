/*
 * Maps the choice in the photo source dialog to an action: index 0 picks from the album, index 1
 * starts the camera, and any other index is ignored.
 */
package com.alrono.wisoapp.view.DeviceList;

import android.content.DialogInterface;

class PhotoSourceClickListener implements DialogInterface.OnClickListener{

    final DeviceEditFragment fragment;
    PhotoSourceClickListener(DeviceEditFragment fragment){
        this.fragment = fragment;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case 0:
                fragment.pickImageFromAlbum();
                break;
            case 1:
                fragment.dispatchTakePictureIntent();
                break;
            default:
                break;
        }
    }
}
