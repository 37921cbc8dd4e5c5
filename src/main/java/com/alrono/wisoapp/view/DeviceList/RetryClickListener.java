/*
 * Click handler that passes its stored type to the owner fragment's showDeleteConfirm, so one
 * class can serve several buttons told apart by type.
 */
package com.alrono.wisoapp.view.DeviceList;

import android.view.View;

public class RetryClickListener implements View.OnClickListener {
    final ContactPickerFragment owner;
    private int type;

    public RetryClickListener(ContactPickerFragment owner, int type) {
        this.owner = owner;
        this.type = type;
    }
    @Override
    public void onClick(View v) {
        owner.showDeleteConfirm(type);
    }
}
