/*
 * Handles the button of the no-Bluetooth dialog: a which of 0 pops one back stack entry, and any
 * other value runs POP_TO_MAIN.
 */
package com.alrono.wisoapp.Util;

import android.content.DialogInterface;

import com.alrono.wisoapp.Util.events.AppEvent;
import com.alrono.wisoapp.Util.events.EventCommand;

class PopBackListener implements DialogInterface.OnClickListener {
    final NavigationController outer;
    PopBackListener(NavigationController outer) {
        this.outer = outer;
    }

    public void onClick(DialogInterface dialog, int which) {
        // Dialog buttons report negative constants such as BUTTON_NEUTRAL (-3), so the neutral
        // button from showMessageDialog takes the else branch.
        if(which == 0)
            outer.fragmentManager.popBackStack();
        else {
            outer.onEventMainThread(new AppEvent(EventCommand.POP_TO_MAIN));
        }
    }
}
