/*
 * Device stand-in: the phone's Bluetooth adapter. An LE scan finds every SimulatedButton that is
 * on, and switching Bluetooth off or on is announced as Android announces it, off dropping every
 * link.
 */
package com.alrono.wisoapp.host;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.UUID;

@Implements(BluetoothAdapter.class)
public class SimulatedAdapterShadow extends ShadowBluetoothAdapter {
    @RealObject
    private BluetoothAdapter adapter;

    @Implementation
    @Override
    protected boolean startLeScan(BluetoothAdapter.LeScanCallback callback) {
        boolean started = super.startLeScan(callback);
        advertise(callback);
        return started;
    }

    @Implementation
    @Override
    protected boolean startLeScan(UUID[] serviceUuids, BluetoothAdapter.LeScanCallback callback) {
        boolean started = super.startLeScan(serviceUuids, callback);
        advertise(callback);
        return started;
    }

    private void advertise(final BluetoothAdapter.LeScanCallback callback) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (!getLeScanCallbacks().contains(callback)) {
                return;
            }
            for (SimulatedButton button : SimulatedButton.all()) {
                if (button.reachable()) {
                    // Each reachable button is reported once, 500 ms after the scan starts, with
                    // an empty scan record, unlike Android, which keeps reporting devices with
                    // their advertising bytes.
                    callback.onLeScan(adapter.getRemoteDevice(button.address), button.rssi, new byte[0]);
                }
            }
        }, 500);
    }

    @Implementation
    @Override
    protected boolean enable() {
        // Enabling an adapter that is on changes nothing and announces nothing.
        boolean wasOn = isEnabled();
        boolean result = super.enable();
        if (!wasOn) {
            switchTo(true);
        }
        return result;
    }

    @Implementation
    @Override
    protected boolean disable() {
        boolean result = super.disable();
        switchTo(false);
        return result;
    }

    private static void switchTo(boolean on) {
        SimulatedButton.setBluetoothOn(on);
        if (!on) {
            for (SimulatedButton button : SimulatedButton.all()) {
                if (button.link != null) {
                    button.link.dropLink(0);
                }
            }
        }
        Intent changed = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Only STATE_ON or STATE_OFF is broadcast, with no EXTRA_PREVIOUS_STATE and no turning-on
        // or turning-off step, unlike Android.
        changed.putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF);
        RuntimeEnvironment.getApplication().sendBroadcast(changed);
    }
}
