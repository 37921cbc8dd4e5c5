/*
 * Opens the system Wi-Fi settings screen from the activity captured when the no-connection dialog
 * was built, keeping a strong reference to that activity while the listener exists.
 */
package com.alrono.wisoapp.Util;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

class OpenWifiSettingsListener implements DialogInterface.OnClickListener {
    final NavigationController outer;

    private final Activity activity;

    OpenWifiSettingsListener(NavigationController outer, Activity activity) {
        this.outer = outer;
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int which) {
        activity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
    }
}
