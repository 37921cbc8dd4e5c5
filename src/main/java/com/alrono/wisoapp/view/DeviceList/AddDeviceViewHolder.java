/*
 * Keeps the name and address TextViews of one inflated device row, stored as the row's tag so
 * getView can skip findViewById when the row is reused.
 */
package com.alrono.wisoapp.view.DeviceList;

import android.widget.TextView;

class AddDeviceViewHolder {

    final AddDeviceFragment fragment;
    TextView nameView;
    TextView addressView;

    public AddDeviceViewHolder(AddDeviceFragment fragment, TextView nameView, TextView addressView) {
        this.fragment = fragment;
        this.nameView = nameView;
        this.addressView = addressView;
    }
}
