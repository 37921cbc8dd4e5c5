/*
 * Holds references to one device row's views: the name and serial texts, the SMS, e-mail and call
 * indicators, the photo, battery and background images, and the images from signal20 to signal100.
 * It also holds the fragment that owns the list. Only the fragment is set at construction; the
 * rest are assigned by the code that builds the row.
 */
package com.alrono.wisoapp.view.DeviceList;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Kept in a device row's tag so recycled rows skip findViewById.
 */
class DeviceListViewHolder {

    final DeviceListFragment fragment;
    TextView nameView;
    TextView serialNumberView;
    TextView smsCountView;
    TextView emailCountView;
    ImageView emailIcon;
    ImageView smsIcon;
    ImageView callIcon;
    ImageView photoView;
    ImageView batteryIcon;
    ImageView backgroundView;
    LinearLayout smsBackground;
    LinearLayout emailBackground;
    RelativeLayout callBackground;
    ImageView signalIcon;
    ImageView signal20;
    ImageView signal40;
    ImageView signal60;
    ImageView signal80;
    ImageView signal100;

    DeviceListViewHolder(DeviceListFragment fragment) {
        this.fragment = fragment;
    }
}
