/*
 * Device stand-in: the phone's side of a GATT link to a SimulatedButton. It replaces Robolectric's
 * stock BluetoothGatt shadow, which answers some calls at once and reads and RSSI never; here
 * every call returns first and its callback follows on the main looper, as on a phone, and a read
 * or write is refused while another is outstanding on the same link, as Android's BluetoothGatt does.
 */
package com.alrono.wisoapp.host;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

@Implements(BluetoothGatt.class)
public class SimulatedGattShadow extends ShadowBluetoothGatt {
    /** Android's answer to a connect that found nothing within its time. */
    static final int GATT_ERROR = 133;
    private static final long CONNECT_TIMEOUT_MS = 30000;

    @RealObject
    private BluetoothGatt gatt;
    volatile boolean connected;
    private boolean connecting;
    /** A read or write is outstanding: Android refuses another until its callback. */
    private volatile boolean busy;
    private final List<BluetoothGattService> services = new ArrayList<>();
    final Set<String> notifying = new HashSet<>();
    private final Handler main = new Handler(Looper.getMainLooper());

    private SimulatedButton button() {
        return SimulatedButton.at(gatt.getDevice().getAddress());
    }

    private BluetoothGattCallback callback() {
        return getGattCallback();
    }

    private void later(Runnable runnable) {
        main.postDelayed(runnable, 20);
    }

    /** Takes the link for one read or write, or refuses as Android does while it is busy. */
    private synchronized boolean claim() {
        if (!connected || busy) {
            return false;
        }
        busy = true;
        return true;
    }

    /** Starts connecting, as connectGatt and connect do. */
    @Implementation
    @Override
    protected boolean connect() {
        if (connected || connecting) {
            return true;
        }
        connecting = true;
        final SimulatedButton button = button();
        if (button != null && button.reachable() && button.link != null && button.link != this && button.link.connected) {
            button.link.dropLink(0);
        }
        later(() -> {
            if (!connecting) {
                return;
            }
            if (button != null && button.reachable()) {
                connecting = false;
                connected = true;
                busy = false;
                button.link = this;
                services.clear();
                services.addAll(button.profile());
                callback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
            } else {
                main.postDelayed(() -> {
                    if (connecting && !connected) {
                        connecting = false;
                        callback().onConnectionStateChange(gatt, GATT_ERROR, BluetoothProfile.STATE_DISCONNECTED);
                    }
                }, CONNECT_TIMEOUT_MS);
            }
        });
        return true;
    }

    @Implementation
    @Override
    protected void disconnect() {
        connecting = false;
        if (connected) {
            later(() -> dropLink(BluetoothGatt.GATT_SUCCESS));
        }
    }

    @Implementation
    @Override
    protected void close() {
        connecting = false;
        connected = false;
        busy = false;
        notifying.clear();
        SimulatedButton button = button();
        if (button != null && button.link == this) {
            button.link = null;
        }
    }

    /** The link goes down: the button went off or out of range, or the phone disconnected. */
    void dropLink(int status) {
        if (!connected) {
            return;
        }
        connected = false;
        busy = false;
        notifying.clear();
        main.post(() -> callback().onConnectionStateChange(gatt, status, BluetoothProfile.STATE_DISCONNECTED));
    }

    @Implementation
    @Override
    protected boolean discoverServices() {
        if (!connected) {
            return false;
        }
        later(() -> {
            if (connected) {
                callback().onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS);
            }
        });
        return true;
    }

    @Implementation
    @Override
    protected List<BluetoothGattService> getServices() {
        return new ArrayList<>(services);
    }

    @Implementation
    @Override
    protected BluetoothGattService getService(UUID uuid) {
        for (BluetoothGattService service : services) {
            if (service.getUuid().equals(uuid)) {
                return service;
            }
        }
        return null;
    }

    @Implementation
    @Override
    protected boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        return connected;
    }

    @Implementation
    @Override
    protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        if (!claim()) {
            return false;
        }
        final String uuid = descriptor.getCharacteristic().getUuid().toString();
        final boolean enable = descriptor.getValue() != null && descriptor.getValue().length > 0 && descriptor.getValue()[0] != 0;
        later(() -> {
            if (enable) {
                notifying.add(uuid);
            } else {
                notifying.remove(uuid);
            }
            busy = false;
            callback().onDescriptorWrite(gatt, descriptor, BluetoothGatt.GATT_SUCCESS);
        });
        return true;
    }

    @Implementation
    @Override
    protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (!claim()) {
            return false;
        }
        final byte[] value = button().read(characteristic.getUuid().toString());
        later(() -> {
            characteristic.setValue(value);
            busy = false;
            callback().onCharacteristicRead(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
        });
        return true;
    }

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (characteristic.getValue() == null || !claim()) {
            return false;
        }
        final SimulatedButton button = button();
        final String uuid = characteristic.getUuid().toString();
        final byte[] answer = button.write(uuid, characteristic.getValue().clone());
        final boolean imageDone = uuid.equals(SimulatedButton.OAD_BLOCK) && button.imageComplete();
        Runnable written = () -> {
            busy = false;
            callback().onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
            if (answer != null) {
                notifyApp(uuid, answer);
            }
            if (imageDone) {
                // The button restarts into the new image, which drops the link.
                button.bootNewImage();
                main.postDelayed(() -> dropLink(19), 200);
            }
        };
        // A write without response is answered once the phone has sent it, with no round trip.
        if (characteristic.getWriteType() == BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE) {
            main.post(written);
        } else {
            later(written);
        }
        return true;
    }

    @Implementation
    @Override
    protected boolean readRemoteRssi() {
        if (!connected) {
            return false;
        }
        final int rssi = button().rssi;
        later(() -> callback().onReadRemoteRssi(gatt, rssi, BluetoothGatt.GATT_SUCCESS));
        return true;
    }

    /** Sends a notification the app enabled; others are not delivered. */
    void notifyApp(String uuid, byte[] value) {
        main.post(() -> {
            if (!connected || !notifying.contains(uuid)) {
                return;
            }
            for (BluetoothGattService service : services) {
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(uuid));
                if (characteristic != null) {
                    characteristic.setValue(value);
                    callback().onCharacteristicChanged(gatt, characteristic);
                    return;
                }
            }
        });
    }
}
