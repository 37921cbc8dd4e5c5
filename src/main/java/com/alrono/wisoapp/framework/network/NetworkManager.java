/*
 * Watches connectivity broadcasts after init and reacts only to real changes. Going online makes
 * the exchange engine process its queue, going offline calls its onDisconnect, and both post a
 * NetworkEvent. lastConnected holds the last known state and is seeded in init, so a broadcast
 * that repeats that state is ignored. destroy has to follow init, since it unregisters the
 * receiver that init registered.
 */
package com.alrono.wisoapp.framework.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.alrono.wisoapp.framework.AbstractFramework;
import com.alrono.wisoapp.framework.AppServices;
import com.alrono.wisoapp.framework.exchangeEngine.ExchangeEngine;

import de.greenrobot.event.EventBus;

/**
 * Tells whether the phone is online, and on each change posts a NetworkEvent and lets the
 * exchange engine hold or resend its queue.
 */
public class NetworkManager extends AbstractFramework {
    /**
     * Boxed so that null can mean no state is known yet; in that case the first broadcast always
     * counts as a change.
     */
    private Boolean lastConnected;

    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean connected = isConnected();
            // For example, if the phone is online at init and a broadcast arrives while it is
            // still online, this returns with nothing sent.
            if (lastConnected != null && lastConnected == connected) {
                return;
            }
            lastConnected = connected;
            ExchangeEngine engine = AppServices.getExchangeEngine();
            // With no engine available, the NetworkEvent is still posted.
            if (engine != null) {
                if (connected) {
                    engine.processQueue();
                } else {
                    engine.onDisconnect();
                }
            }
            EventBus.getDefault().post(new NetworkEvent(connected ? NetworkEvent.ACTION_CONNECT : NetworkEvent.ACTION_DISCONNECT));
        }
    };

    public NetworkManager(Context context) {
        super(context);
    }

    @Override
    public void init() {
        lastConnected = isConnected();
        getContext().registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void destroy() {
        getContext().unregisterReceiver(connectivityReceiver);
    }

    /**
     * Reads the active network on each call, so the result reflects the moment of the call; it is
     * false when there is no active network.
     */
    public boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
