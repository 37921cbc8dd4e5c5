/*
 * Caches a list row's name and address text views, plus the owning fragment, so DeviceListAdapter
 * skips repeated view lookups.
 */
package com.alrono.wisoapp.view.Other;

import android.widget.TextView;

class DeviceViewHolder {
    final WisoListFragment fragment;
    TextView nameView;
    TextView addressView;

    public DeviceViewHolder(WisoListFragment fragment, TextView nameView, TextView addressView) {
        this.fragment = fragment;
        this.nameView = nameView;
        this.addressView = addressView;
    }
}
