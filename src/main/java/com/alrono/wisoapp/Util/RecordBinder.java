package com.alrono.wisoapp.Util;

import android.os.Binder;

// Binder that gives bound clients access to the record handler
public class RecordBinder extends Binder {
    final RecordHandler handler;

    public RecordBinder(RecordHandler recordHandler) {
        handler = recordHandler;
    }

    /**
     * This returns the handler given to the constructor, the same instance every time.
     */
    public RecordHandler getService() {
        return handler;
    }
}
