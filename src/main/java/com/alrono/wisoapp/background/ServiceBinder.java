/*
 * Binder returned from onBind, holding a reference to the running service.
 */
package com.alrono.wisoapp.background;

import android.os.Binder;

public class ServiceBinder extends Binder {
    final WisoService service;

    public ServiceBinder(WisoService service) {
        this.service = service;
    }
}
