/*
 * Closes NavigationController's current progress dialog, reading the field only when the posted
 * timeout runs.
 */
package com.alrono.wisoapp.Util;

class DismissProgressRunnable implements Runnable {
    final NavigationController outer;

    DismissProgressRunnable(NavigationController outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        outer.progressDialog.dismiss();
    }
}
