/*
 * Supplies a dialog button listener that does nothing, so a click only closes the dialog.
 */
package com.alrono.wisoapp.Util;

import android.content.DialogInterface;

class NoOpClickListener implements DialogInterface.OnClickListener {
    final NavigationController outer;

    NoOpClickListener(NavigationController outer) {
        this.outer = outer;
    }

    public void onClick(DialogInterface dialog, int which) {
    }
}
