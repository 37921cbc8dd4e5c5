/*
 * Wraps an Android Intent given at construction; id and displayName start null and are set
 * separately.
 */
package com.alrono.wisoapp.framework.exchangeEngine.serverEvent;

import android.content.Intent;

public class MixiUserEvent {

    public String id;
    public String displayName;
    public Intent mIntent;

    public MixiUserEvent(Intent intent) {
        mIntent = intent;
    }
}
