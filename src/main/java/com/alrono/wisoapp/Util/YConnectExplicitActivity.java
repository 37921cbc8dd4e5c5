package com.alrono.wisoapp.Util;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import com.alrono.wisoapp.Util.events.AppEvent;
import com.alrono.wisoapp.Util.events.EventCommand;

import de.greenrobot.event.EventBus;

/**
 * Receives the Yahoo! JAPAN authorization redirect, exchanges its code for tokens with
 * YahooTokenTask and posts the user info as YAHOO_JAPAN_USER_INFO.
 */
public class YConnectExplicitActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri uri = getIntent().getData();
        String state = getSharedPreferences("yconnect", MODE_PRIVATE).getString("state", null);
        if (uri == null || uri.getQueryParameter("code") == null || state == null || !state.equals(uri.getQueryParameter("state"))) {
            onTaskCompleted(null);
            return;
        }
        YahooTokenTask task = new YahooTokenTask(this, uri.getQueryParameter("code"),
                getSharedPreferences("yconnect", MODE_PRIVATE).getString("code_verifier", null));
        task.setListener(this);
        task.execute();
    }

    /**
     * Called by YahooTokenTask, on its background thread, with the user info JSON, or null when
     * the sign-in failed. The event goes out on the main thread, where the login screen handles it.
     */
    public void onTaskCompleted(final String userInfo) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppEvent event = new AppEvent(EventCommand.YAHOO_JAPAN_USER_INFO);
                event.userInfo = userInfo;
                EventBus.getDefault().post(event);
                finish();
            }
        });
    }
}
