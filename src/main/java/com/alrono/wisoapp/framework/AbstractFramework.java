package com.alrono.wisoapp.framework;

import android.content.Context;

/**
 * Base of the managers: keeps the Context the holder created it with.
 */
public abstract class AbstractFramework implements Framework {
    private final Context context;

    public AbstractFramework(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
