/*
 * Stand-in for the WISO Bluetooth LE button (a device can't be had here): a simulated peripheral
 * with the characteristics the app uses, answering as the button does. Each has its own address,
 * name, battery level and firmware revision, and can be pressed, switched off and back on. The
 * Simulated*Shadow classes plug it in under Robolectric's Bluetooth shadows; every answer comes
 * after the call returns, on the main looper, as on a phone.
 */
package com.alrono.wisoapp.host;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class SimulatedButton {
    public static final String PUSH_KEY = "00000fe1-0000-1000-8000-00805f9b34fb";
    public static final String WISO_KEY = "0000aa41-0000-1000-8000-00805f9b34fb";
    public static final String BATTERY = "00000fe2-0000-1000-8000-00805f9b34fb";
    public static final String FIRMWARE_REVISION = "00002a26-0000-1000-8000-00805f9b34fb";
    public static final String DEVICE_INFORMATION = "00002a25-0000-1000-8000-00805f9b34fb";
    public static final String OAD_IDENTIFY = "f000ffc1-0451-4000-b000-000000000000";
    public static final String OAD_BLOCK = "f000ffc2-0451-4000-b000-000000000000";
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final Map<String, SimulatedButton> buttons = new LinkedHashMap<>();
    private static boolean bluetoothOn = true;

    public final String address;
    public final String name;
    public int battery;
    public int rssi = -70;
    public String revision;
    public boolean poweredOn = true;
    /** Every value the app wrote, as "uuid:hex bytes". */
    public final List<String> writes = Collections.synchronizedList(new ArrayList<>());
    SimulatedGattShadow link;
    private byte[] keyValue = {0, 0, 0};
    private final List<Byte> identifyWrites = new ArrayList<>();
    private int imageWords;
    private int blocksReceived;
    private char imageLabel;
    private int imageVersion;

    private SimulatedButton(String address, String name, int battery, String revision) {
        this.address = address;
        this.name = name;
        this.battery = battery;
        this.revision = revision;
    }

    /** A button that is on and in range; "WISO" is the whistle model, "Safety Companion" the other. */
    public static synchronized SimulatedButton add(String address, String name, int battery, String revision) {
        SimulatedButton button = new SimulatedButton(address, name, battery, revision);
        buttons.put(address, button);
        return button;
    }

    public static synchronized SimulatedButton at(String address) {
        return buttons.get(address);
    }

    public static synchronized List<SimulatedButton> all() {
        return new ArrayList<>(buttons.values());
    }

    static synchronized boolean isBluetoothOn() {
        return bluetoothOn;
    }

    static synchronized void setBluetoothOn(boolean on) {
        bluetoothOn = on;
    }

    public boolean isConnected() {
        return link != null && link.connected;
    }

    boolean reachable() {
        return poweredOn && isBluetoothOn();
    }

    /** The services the button offers; only the characteristic UUIDs matter to the app. */
    List<BluetoothGattService> profile() {
        List<BluetoothGattService> services = new ArrayList<>();
        BluetoothGattService keys = new BluetoothGattService(UUID.fromString("00002fe0-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        int rwn = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY;
        keys.addCharacteristic(characteristic(PUSH_KEY, rwn));
        keys.addCharacteristic(characteristic(BATTERY, rwn));
        if (name.equals("WISO")) {
            keys.addCharacteristic(characteristic(WISO_KEY, rwn));
        }
        services.add(keys);
        BluetoothGattService info = new BluetoothGattService(UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        info.addCharacteristic(characteristic(FIRMWARE_REVISION, BluetoothGattCharacteristic.PROPERTY_READ));
        info.addCharacteristic(characteristic(DEVICE_INFORMATION, BluetoothGattCharacteristic.PROPERTY_READ));
        services.add(info);
        BluetoothGattService oad = new BluetoothGattService(UUID.fromString("f000ffc0-0451-4000-b000-000000000000"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        oad.addCharacteristic(characteristic(OAD_IDENTIFY, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY));
        oad.addCharacteristic(characteristic(OAD_BLOCK, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY));
        services.add(oad);
        return services;
    }

    private static BluetoothGattCharacteristic characteristic(String uuid, int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(uuid), properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        return characteristic;
    }

    /** What a read of the characteristic gives. */
    synchronized byte[] read(String uuid) {
        switch (uuid) {
            case PUSH_KEY:
            case WISO_KEY:
                return keyValue.clone();
            case BATTERY:
                return new byte[]{0, (byte) battery};
            case FIRMWARE_REVISION:
                return revision.getBytes(StandardCharsets.US_ASCII);
            case DEVICE_INFORMATION:
                return ("SN-" + address.replace(":", "")).getBytes(StandardCharsets.US_ASCII);
            default:
                return new byte[0];
        }
    }

    /**
     * Takes a write. Returns the OAD identify notification it causes, or null: the identify
     * characteristic answers 0x00 then 0x01 with the running image's version [verLo, verHi].
     */
    synchronized byte[] write(String uuid, byte[] value) {
        StringBuilder hex = new StringBuilder();
        for (byte b : value) {
            hex.append(String.format("%02X", b));
        }
        writes.add(uuid + ":" + hex);
        if (uuid.equals(OAD_IDENTIFY) && value.length == 1) {
            identifyWrites.add(value[0]);
            int n = identifyWrites.size();
            if (n >= 2 && identifyWrites.get(n - 2) == 0 && identifyWrites.get(n - 1) == 1) {
                int version = Integer.parseInt(revision.substring(revision.lastIndexOf('.') + 1));
                int ver = (version << 1) | (revision.charAt(0) == 'B' ? 1 : 0);
                return new byte[]{(byte) ver, (byte) (ver >> 8), 0, 0};
            }
        } else if (uuid.equals(OAD_IDENTIFY) && value.length == 12) {
            int major = (value[0] & 0xFF) | ((value[1] & 0xFF) << 8);
            imageLabel = (major & 1) == 1 ? 'B' : 'A';
            imageVersion = major >> 1;
            imageWords = (value[2] & 0xFF) | ((value[3] & 0xFF) << 8);
            blocksReceived = 0;
        } else if (uuid.equals(OAD_BLOCK) && value.length == 18) {
            int index = (value[0] & 0xFF) | ((value[1] & 0xFF) << 8);
            if (index == blocksReceived) {
                blocksReceived++;
            }
        } else if (uuid.equals(PUSH_KEY) || uuid.equals(WISO_KEY)) {
            keyValue = new byte[]{0, 0, value.length > 0 ? value[0] : 0};
        }
        return null;
    }

    /** True once every block of an image sent after its header has arrived. */
    synchronized boolean imageComplete() {
        return imageWords > 0 && blocksReceived == imageWords / 4;
    }

    /** Boots into the image it received, with the image and version its header named. */
    synchronized void bootNewImage() {
        revision = imageLabel + "1.0." + imageVersion;
        imageWords = 0;
        blocksReceived = 0;
        identifyWrites.clear();
    }

    /** A press of the button: a notification on the push key, or the wiso key for a whistle. */
    public void press() {
        notifyKey(PUSH_KEY);
    }

    public void whistle() {
        notifyKey(WISO_KEY);
    }

    private void notifyKey(String uuid) {
        synchronized (this) {
            keyValue = new byte[]{1, 0, 0};
        }
        if (link != null) {
            link.notifyApp(uuid, new byte[]{1});
        }
    }

    /** A new battery level, which the button announces on its battery characteristic. */
    public void setBattery(int level) {
        battery = level;
        if (link != null) {
            link.notifyApp(BATTERY, new byte[]{0, (byte) level});
        }
    }

    public void powerOff() {
        poweredOn = false;
        if (link != null) {
            link.dropLink(8);
        }
    }

    public void powerOn() {
        poweredOn = true;
    }
}
