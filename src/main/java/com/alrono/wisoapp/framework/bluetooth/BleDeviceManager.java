/*
 * Manages the app's Bluetooth LE devices. It binds a BLE connection service and keeps the stored
 * devices in two shared static collections: every row in devices, and the active ones keyed by MAC
 * in devicesByMac. It reacts to the GATT callbacks it receives and moves each device's
 * defaultSmsType between 0 (just connected), 1 (firmware revision read, reported online) and 2
 * (disconnected). Along the way it runs firmware version checks and battery warnings, and it posts
 * EventBus events for the UI and notifications. init registers for adapter on/off broadcasts,
 * loads the devices and binds the service, which then initializes the helper and connects devices
 * that are not online. Reconnects are driven by Handler delays and by an alarm set through
 * AlarmScheduler, and destroy undoes init and drops all shared state.
 */
package com.alrono.wisoapp.framework.bluetooth;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.alrono.cn.wiso.R;
import com.alrono.wisoapp.MainActivity;
import com.alrono.wisoapp.Util.AlarmScheduler;
import com.alrono.wisoapp.Util.AppUtils;
import com.alrono.wisoapp.Util.DateKeyUtils;
import com.alrono.wisoapp.Util.DeviceInfoUtil;
import com.alrono.wisoapp.Util.EncryptedPrefs;
import com.alrono.wisoapp.Util.EventPayload;
import com.alrono.wisoapp.Util.EventType;
import com.alrono.wisoapp.Util.PacketHeader;
import com.alrono.wisoapp.Util.Version;
import com.alrono.wisoapp.Util.events.AppEvent;
import com.alrono.wisoapp.Util.events.EventCommand;
import com.alrono.wisoapp.Util.events.UpdateMessage;
import com.alrono.wisoapp.framework.AbstractFramework;
import com.alrono.wisoapp.framework.AppServices;
import com.alrono.wisoapp.framework.database.Device;
import com.alrono.wisoapp.framework.database.Receiver;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.NotifyEmailToEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.ReportServerToEvent;
import com.alrono.wisoapp.framework.state.AgentState;
import com.alrono.wisoapp.view.Other.WaitingDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import de.greenrobot.event.EventBus;

/**
 * The helper, device collections and pending device are static, so every instance works on the
 * same devices and the same connection.
 */
public class BleDeviceManager extends AbstractFramework {


    /**
     * Set on the first service connection and cleared on service disconnect or destroy; methods
     * that call it without a null check depend on the service being bound.
     */
    static BleConnectionHelper bleHelper;
    /**
     * All stored devices from the database, active or not, replaced on each reload; removals here
     * are mirrored into devicesByMac.
     */
    static List<Device> devices;

    /**
     * Only active devices, keyed by MAC; autoConnect, the reconnect paths and reporting iterate
     * this map, so they skip inactive devices.
     */
    static Map<String, Device> devicesByMac = new HashMap<>();

    /**
     * Created lazily on the main looper; used for delayed connects and the post-update disconnect.
     */
    private Handler mainHandler;
    /**
     * A device being paired: setTmpNewDevice stores it inactive, and only addTmpDeviceToList puts
     * it into the lists.
     */
    private static Device tmpDevice;

    /**
     * Updated by the adapter broadcast receiver; connect, reconnect and alarm paths return early
     * while it is false. It starts true, so before the first broadcast the adapter is taken as on.
     */
    public static boolean bluetoothOn = true;
    /**
     * Built on the thread that constructs the manager, so that thread needs a Looper.
     */
    Handler reconnectHandler = new Handler();

    public BleDeviceManager(Context context) {
        super(context);
    }


    /**
     * One FirmwareUpdater per MAC, created the first time an update is forced or accepted for that
     * device and reused after that.
     */
    Map<String, FirmwareUpdater> firmwareUpdaters = new LinkedHashMap<>();

    /**
     * Scratch header filled by parseFirmwareVersion and overwritten by each device's notification.
     */
    PacketHeader firmwareInfo = new PacketHeader();

    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // A repeat connection while the helper is still set skips initialization and only
            // reconnects.
            if (bleHelper == null) {
                bleHelper = ((BleServiceBinder) service).getConnectionHelper();
                // initialize receives this manager; on false the method returns before autoConnect
                // and before the 45 s check are reached.
                if (!bleHelper.initialize(BleDeviceManager.this)) {
                    // No Bluetooth adapter: nothing is activated or connected.
                    return;
                }
                postActivationEvent("onServiceConnected", true);
            }

            autoConnect();

            // A second pass 45 s later starts the reconnect timer if any active device is still in
            // status 0 or 2.
            reconnectHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    reconnectIfNeeded();
                }
            }, 45000);

        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // With the helper cleared, the null-checked paths such as connectWithDevice,
            // readBattery and readSignal do nothing until the service binds again.
            bleHelper = null;
            postActivationEvent("onServiceDisConnected", false);
        }
    };

    volatile int baseValue = 222;
    volatile int scaledValue = 2220;
    volatile String textValue = "";

    private final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {

            final String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {

                // The default of -1 applies when the extra is missing, and it matches neither
                // branch.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                if (state == BluetoothAdapter.STATE_OFF) {
                    bluetoothOn = false;

                    if (!DeviceInfoUtil.getDeviceName().contains("Nexus")) {
                        bleHelper.close(); // 為何還沒打開藍芽就要斷線?
                    }

                    /*
                    ** Mark every device as disconnected.
                     */
                    for (Device device : devices) {
                        // Status 2 makes the reconnect paths pick the device up and makes reports
                        // show it offline.
                        device.defaultSmsType = 2;
                    }

                    // The map is updated too: after a reload its values are the same objects as
                    // the active entries of devices, but later additions can differ.
                    for (Device device : devicesByMac.values()) {
                        device.defaultSmsType = 2;
                    }
                    /*
                    ** issue a notification to him.
                     */
                    AppEvent noBluetoothEvent = new AppEvent<>(EventCommand.ISSUE_NO_BLUETOOTH_NOTIFICATION);
                    EventBus.getDefault().post(noBluetoothEvent);

                    // These two events let listeners redraw with the new offline status.
                    EventBus.getDefault().post(new AppEvent<>(EventCommand.UPDATE_NOTIFICATION));
                    EventBus.getDefault().post(new AppEvent<>(EventCommand.DEVICE_DATA_CHANGE));

                    /*
                    ** clear the updating firmware notification.
                     */
                    clearNotificationIfUpdating("");


                } else if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_ON) {

                    // Flag is set before the reconnect is scheduled, because the delayed connect
                    // paths check it when they run.
                    bluetoothOn = true;
                    AppEvent clearNoBluetoothEvent = new AppEvent<>(EventCommand.CLEAR_NO_BLUETOOTH_NOTIFICATION);
                    EventBus.getDefault().post(clearNoBluetoothEvent);

                    // The helper's stored GATT map is cleared before any reconnect is scheduled.
                    bleHelper.clearBluetoothGattMap();

                    // destroy replaces the handler, and this guard re-creates it on the main
                    // looper if it is ever null.
                    if (reconnectHandler == null)
                        reconnectHandler = new Handler(Looper.getMainLooper());

                    // 5 s after the adapter comes on, the reconnect timer starts if any active
                    // device is not online.
                    reconnectHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            reconnectIfNeeded();
                        }
                    }, 5000);

                }
            }
        }
    };

    /**
     * Called 1 s after an update is prepared, to write the connection interval for the device
     * being updated.
     */
    private void applyConnectionInterval(String deviceMac) {

        bleHelper.writeConnectionInterval(deviceMac);

    }

    /**
     * Requires an update in progress, meaning a non-null updating GATT, whose MAC is in the active
     * map.
     */
    public String getUpdatingDeviceName() {

        return devicesByMac.get(bleHelper.getUpdatingGatt().getDevice().getAddress()).deviceName;
    }

    /**
     * Called before a firmware update and 10 s after one ends. For example, with devices A(1),
     * B(2), C(0) and deviceMac A, only C is disconnected, because B is already in status 2.
     */
    void disconnectOthers(String deviceMac) {

        for (Device device : devices) {


            if (!device.macAddress.equals(deviceMac) && device.defaultSmsType != 2) {

                bleHelper.disconnect(device.macAddress);
            }
        }
    }

    /**
     * Starts at most one reconnect timer however many devices need it; if every device is in
     * status 1, nothing starts.
     */
    void reconnectIfNeeded() {

        if (!bluetoothOn)
            return;
        /*
        ** 只要有一個裝置未連上, 我們就 startConnectTimer.
         */
        for (Device device : devicesByMac.values()) {
            if (device.defaultSmsType == 2 || device.defaultSmsType == 0) {
                startReconnectTimer();
                break;
            }
        }
    }

    /**
     * Only the first device with this MAC is removed from devices, and the map entry goes with it;
     * nothing happens when no device matches.
     */
    private void removeFromList(String macAddress) {
        Device removeDevice = null;
        for (Device device : devices) {
            if (device.macAddress.equals(macAddress)) {
                removeDevice = device;
                break;
            }
        }

        if (removeDevice != null) {
            devices.remove(removeDevice);
            devicesByMac.remove(macAddress);
            AppServices.getStateManager().reloadDeviceInfo();

        }
    }

    /**
     * Closes all active devices and reloads the device list.
     */
    private void disconnectAllDevices() {

        for (Device device : devicesByMac.values()) {

            bleHelper.disconnect(device.macAddress);

            // Each device is disconnected, then closed, then saved inactive, so after
            // reloadDevices none of them is in devicesByMac.
            bleHelper.close(device.macAddress);

            device.active = false;

            device.save();
        }

        reloadDevices();
    }

    /**
     * An empty MAC always clears the firmware-update notification (request code 1007); any other
     * MAC clears it only when it is the device being updated.
     */
    void clearNotificationIfUpdating(String macAddress) {

        if (macAddress.equals("") || (bleHelper.getUpdatingGatt() != null && bleHelper.getUpdatingGatt().getDevice().getAddress().equals(macAddress))) {

            AppEvent cancelNotificationEvent = new AppEvent<>(EventCommand.CLEAR_NOTIFICATION);
            cancelNotificationEvent.requestCode = 1007;
            EventBus.getDefault().post(cancelNotificationEvent);
        }
    }

    /**
     * The old list is cleared in place first, so a reference taken earlier from getDevices becomes
     * empty rather than stale.
     */
    private void reloadDeviceList() {
        if (devices != null) {
            devices.clear();
        }

        devices = AppServices.getDatabaseHelper().getAllDevices();

        // The map is rebuilt from the new list, so its values are the same objects as the active
        // entries of devices.
        devicesByMac.clear();

        for (Device device : devices) {

            if (device.active)
                devicesByMac.put(device.macAddress, device);
        }

    }

    /**
     * tmpDevice must be set. It goes into devicesByMac although setTmpNewDevice stored it
     * inactive; its active flag is not changed here.
     */
    public void addTmpDeviceToList() {
        devices.add(tmpDevice);
        devicesByMac.put(tmpDevice.macAddress, tmpDevice);
        AppServices.getStateManager().reloadDeviceInfo();
    }

    /**
     * Each active device in status 0 or 2 gets its own delayed connect; devices in status 1 are
     * left alone.
     */
    public void autoConnect() {

        for (Device device : devicesByMac.values()) {
            if (device.defaultSmsType == 2 || device.defaultSmsType == 0) {
                connectWithDevice(device.macAddress);
            }
        }
    }

    public void clearTmpNewTmpDevice() {
        tmpDevice = null;
    }

    /**
     * The connect runs 3 s later on the main looper. Bluetooth state and the helper are checked at
     * that point, so turning Bluetooth off within the 3 s cancels it.
     */
    public void connectWithDevice(final String deviceMac) {

        if (mainHandler == null)
            mainHandler = new Handler(Looper.getMainLooper());

        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!bluetoothOn) {
                    return;
                }

                if (bleHelper != null) {
                    bleHelper.connect(deviceMac);
                }
            }
        }, 3000);
    }

    public void deleteBluetoothGatt(String deviceMac) {
        bleHelper.deleteBluetoothGatt(deviceMac);
    }

    /**
     * The order matters: disconnectAllDevices still needs bleHelper, so the helper is cleared only
     * afterwards. The inactive flag it saves persists, so those devices are left out of
     * devicesByMac on a later init.
     */
    @Override
    public void destroy() {
        getContext().unregisterReceiver(bluetoothStateReceiver);
        // Pairs with the bindService call in init().
        getContext().unbindService(serviceConnection);
        disconnectAllDevices();

        // Both collections and the pending device are dropped after the reload done in
        // disconnectAllDevices.
        devicesByMac.clear();
        devices.clear();
        tmpDevice = null;
        if (bleHelper != null) {

            bleHelper = null;

            postActivationEvent("destroy", false);
        }

        if (reconnectHandler != null) {
            reconnectHandler = null;
        }

        // A fresh handler on the calling thread's looper replaces the old one.
        reconnectHandler = new Handler();
    }

    public void disconnectWithDevice(String deviceMac) {
        bleHelper.disconnect(deviceMac);
    }

    /**
     * Reuses the connection event fields: address carries the activation flag as text and code
     * carries the caller's label, such as "destroy".
     */
    private void postActivationEvent(String eventType, boolean isActivation) {
        EventPayload actiavtionEvent = new EventPayload(EventType.DEVICE_CONNECTION);
        actiavtionEvent.description = DateKeyUtils.parseDateSecond(AppServices.getISOtime());
        actiavtionEvent.address = "is Activated : " + isActivation;
        actiavtionEvent.code = eventType;
        actiavtionEvent.payload = "0";
        EventBus.getDefault().post(actiavtionEvent);
    }

    public boolean enableBluetooth(boolean enable) {
        return bleHelper.enableBluetooth(enable);
    }

    public Device getDevice(String deviceMac) {
        return devicesByMac.get(deviceMac);
    }

    public List<Device> getDevices() {
        return devices;
    }

    public Device getNewTmpDevice() {
        return tmpDevice;
    }

    /**
     * Only active devices are reported, and only status 1 counts as online; 0 and 2 are both
     * reported offline.
     */
    public ReportServerToEvent getReportServerToEvent() {

        ReportServerToEvent reportServerToEvent = new ReportServerToEvent();

        for (Device device : devicesByMac.values()) {

            ReportServerToEvent.ReportDevice reportDevice = new ReportServerToEvent.ReportDevice();

            reportDevice.name = device.deviceName;
            reportDevice.mac_address = device.macAddress;
            reportDevice.status = (device.defaultSmsType == 1) ? "online" : "offline";
            reportServerToEvent.devices.add(reportDevice);
        }

        return reportServerToEvent;
    }


    @Override
    public void init() {

        // The receiver is registered first so adapter changes during binding are already tracked;
        // the list is loaded before binding so autoConnect has devices to connect.
        getContext().registerReceiver(bluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        reloadDeviceList();


        Intent serviceIntent = new Intent(getContext(), BleConnectionHelper.class);
        // BIND_AUTO_CREATE creates the service if needed; onServiceConnected runs later and
        // asynchronously.
        getContext().bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);


    }

    /**
     * Returns false while no helper is bound.
     */
    public boolean isUpdatingFirmware() {
        return bleHelper != null ? bleHelper.isFirmwareUpdating() : false;
    }

    public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {

        // The lookup defaults to "", so an unknown UUID matches no branch.
        if (GattUuids.lookup(characteristic.getUuid().toString(), "").equals("Oad ffc1")) {

            parseFirmwareVersion(characteristic.getValue());
            // firmwareInfo is shared by all devices, so each device's image label is kept by MAC.
            firmwareLabels.put(gatt.getDevice().getAddress(), firmwareInfo.label);

            /*
            ** Step 2 read firmware version.
             */

            bleHelper.readFirmRevision(gatt.getDevice().getAddress());

        } else if (GattUuids.lookup(characteristic.getUuid().toString(), "").equals("Battery information") && !isUpdatingFirmware()) {

            // A battery notification triggers an explicit read, and onCharacteristicRead handles
            // the value; this is skipped during an update.
            bleHelper.readCharacteristic(gatt.getDevice().getAddress(), GattUuids.batteryInfoUuid);

        }
    }

    /**
     * The low bit of major picks the image label: for example, major 37 (odd) gives 'B' and 36
     * gives 'A'. data needs at least two bytes.
     */
    private void parseFirmwareVersion(byte[] data) {

        firmwareInfo.major = ByteUtil.buildUint16(data[1], data[0]);
        firmwareInfo.label = ((firmwareInfo.major & 1) == 1) ? 'B' : 'A';
        int version = firmwareInfo.major >> 1;

        String.format("Type: %c Ver.: %d ", firmwareInfo.label, version);
    }

    public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
        final byte[] dataArray = characteristic.getValue();

        if (GattUuids.lookup(characteristic.getUuid().toString(), "").equals("Wiso key") || GattUuids.lookup(characteristic.getUuid().toString(), "").equals("Push key")) {

            // When a key value has at least three bytes, byte 2 equals -16 and this device's agent
            // is in standby, the end value is written back to the same characteristic.
            if (dataArray.length >= 3 && (dataArray[2] == -16) && (AppServices.getStateManager().getAgentState(gatt.getDevice().getAddress()) == AgentState.STATE_STAND_BY)) {

                bleHelper.writeEndToGatt(gatt.getDevice().getAddress(), characteristic.getUuid().toString());
            }

            if (GattUuids.lookup(characteristic.getUuid().toString(), "").equals("Wiso key")) {
            }
        }

        // Empty or missing values skip all of the parsing below.
        if (dataArray != null && dataArray.length > 0) {

            if (GattUuids.lookup(characteristic.getUuid().toString(), "").equals("Battery information")) {

                handleBatteryData(dataArray, gatt.getDevice().getAddress());

            } else if (GattUuids.lookup(characteristic.getUuid().toString(), "").equals("device information")) {

                // Device information is not handled.

            } else if (GattUuids.lookup(characteristic.getUuid().toString(), "").equals("firmware revision")) {
                // deviceName here holds the serial number, which onConnectionStageChange took from
                // the GATT device name; it selects the firmware threshold below.
                String deviceName = devicesByMac.get(gatt.getDevice().getAddress()).serialNumber;

                // In this file, this read is where a device becomes status 1, and the device must
                // be in the active map at this point.
                devicesByMac.get(gatt.getDevice().getAddress()).defaultSmsType = 1;

                EventBus.getDefault().post(new AppEvent<>(EventCommand.UPDATE_NOTIFICATION));
                EventBus.getDefault().post(new AppEvent<>(EventCommand.DEVICE_DATA_CHANGE));


                // Version checks run only in standby with no update in progress, and they use the
                // global agent state rather than this device's.
                if (!bleHelper.isFirmwareUpdating()
                        && AppServices.getStateManager().getState().equals(AgentState.STATE_STAND_BY)) {

                    String firmWareVersion = bytesToString(characteristic.getValue());
                    // Records when the last version check passed the standby check.
                    lastFirmwareCheckTime = System.currentTimeMillis();


                    // The label letters are stripped before parsing, so "A1.0.59" becomes
                    // "1.0.59"; the unstripped string is still passed to the updater and to the
                    // notifications.
                    String strippedVersion = firmWareVersion.replace("A", "").replace("B", "").replace("X", "");

                    Version currentVersion = new Version(strippedVersion);
                    Version thresholdVersion = new Version("1.0.60");
                    Version latestVersion = new Version("1.0.60");
                    // Devices whose serial contains "Safety" need 1.0.61 and the others need
                    // 1.0.60, so "1.0.60" forces an update only on a Safety device.
                    if (deviceName != null && deviceName.contains("Safety")) {
                        thresholdVersion =  new Version("1.0.61");
                        latestVersion = new Version("1.0.61");
                    }

                    /*
                    ** Need to update.
                     */
                    if (currentVersion.compareTo(thresholdVersion) == -1) {

                        // Below the threshold the update starts without asking: other devices are
                        // disconnected, the update is prepared with the label from the last ffc1
                        // notification, and the screen and the wait view are shown.
                        String deviceMac = gatt.getDevice().getAddress();
                        if (firmwareUpdaters.get(deviceMac) == null) {
                            firmwareUpdaters.put(deviceMac, new FirmwareUpdater(this, deviceMac, firmWareVersion));
                        }

                        if (!bleHelper.isFirmwareUpdating()) {

                            disconnectOthers(deviceMac);

                            // If no label was recorded for this MAC, String.valueOf resolves to
                            // the Object overload and passes "null".
                            if (bleHelper.prepareUpdateFirmware(deviceMac, String.valueOf(firmwareLabels.get(deviceMac)))) {
                                EventBus.getDefault().post(new AppEvent<>(EventCommand.TURN_SCREEN_ON));
                                EventBus.getDefault().post(new AppEvent<>(EventCommand.SHOW_WAIT_VIEW));
                                // After 1 s, a notification is issued only while the activity is
                                // hidden, and the connection interval is written either way.
                                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!MainActivity.isActivityVisible()) {
                                            AppEvent issueUpdatingEvent = new AppEvent<>(EventCommand.ISSUE_UPDATING_FIRMWARE);
                                            issueUpdatingEvent.deviceName = getUpdatingDeviceName();
                                            EventBus.getDefault().post(issueUpdatingEvent);
                                        }


                                        applyConnectionInterval(gatt.getDevice().getAddress());
                                    }
                                }, 1000);
                            }
                        }
                    } else if (currentVersion.compareTo(latestVersion) == -1) {

                        // When the version is below latest, the user is asked: a dialog when the
                        // activity is visible, otherwise a notification carrying the device name,
                        // MAC and revision.
                        if (MainActivity.isActivityVisible()) {
                            showNeedUpdateDialog(gatt.getDevice().getAddress(), firmWareVersion);
                        } else {

                            AppEvent needUpdateFirmwareEvent = new AppEvent<>(EventCommand.ISSUE_NEED_UPDATE_FIRMWARE_NOTIFICATION);
                            needUpdateFirmwareEvent.deviceName = devicesByMac.get(gatt.getDevice().getAddress()).deviceName;
                            needUpdateFirmwareEvent.deviceMac = gatt.getDevice().getAddress();
                            needUpdateFirmwareEvent.firmwareRevision = firmWareVersion;
                            EventBus.getDefault().post(needUpdateFirmwareEvent);
                        }
                    }
                }

            } else {
                String value = new String(dataArray);
            }
        }

    }

    /**
     * Filled from ffc1 notifications and read when an update is prepared.
     */
    private final Map<String, Character> firmwareLabels = new HashMap<>();

    /**
     * Set whenever a firmware revision read reaches the version check.
     */
    volatile long lastFirmwareCheckTime;


    /**
     * A successful write to the battery UUID whose first byte is 0 starts programming. This
     * happens on a new thread after a 5 s sleep and a dismissal of the waiting dialog, so the
     * callback itself returns at once.
     */
    public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
        if (characteristic.getUuid().toString().equals(GattUuids.batteryInfoUuid) && status == BluetoothGatt.GATT_SUCCESS && characteristic.getValue()[0] == 0) {

            new Thread() {
                @Override
                public void run() {
                    SystemClock.sleep(5000);
                    WaitingDialog.dismiss();
                    bleHelper.startProgramming();
                }
            }.start();
        }
    }

    /**
     * Synchronized because the connection callbacks change shared device status and the shared
     * lists.
     */
    public synchronized void onConnectionStageChange(final BluetoothGatt gatt, final int status, final int newState) {

        if ((status == 133) && (newState == BluetoothProfile.STATE_CONNECTED)) {
            // Connected with error status 133: ignored.
            return;
        }

        if (newState == BluetoothProfile.STATE_CONNECTED) {


            // Returns null for a MAC that is not in the active map, which includes the device
            // being paired before addTmpDeviceToList.
            Device device = getDevice(gatt.getDevice().getAddress());
            if (device == null) {

                // The pairing device's connect is reported as success. Any other unknown device
                // has its GATT closed, and nothing more is posted for it.
                if (tmpDevice != null && gatt.getDevice().getAddress().equals(tmpDevice.macAddress)) {
                    EventBus.getDefault().post(new AppEvent<>(EventCommand.CONNECT_BLE_DEVICE_SUCCESS));
                } else {
                    removeDevice(gatt);
                    return;
                }
            } else {
                // Only a device in status 0 or 2 is reset and rediscovered. defaultEmailType is
                // reset to 0, which selects the short delays in startReconnectTimer.
                if (device.defaultSmsType == 0 || device.defaultSmsType == 2) {
                    device.defaultSmsType = 0;
                    device.defaultEmailType = 0;
                    device.serialNumber = gatt.getDevice().getName();
                    device.save();

                    bleHelper.startDiscoverService(device.macAddress);
                }
            }

            // Posted for every connected device that got this far, including the one being paired.
            EventPayload connectPayload = new EventPayload(EventType.DEVICE_CONNECTION);
            connectPayload.description = DateKeyUtils.parseDateSecond(AppServices.getISOtime());
            connectPayload.address = "Connect";
            connectPayload.code = gatt.getDevice().getAddress();
            connectPayload.payload = String.valueOf("0");
            EventBus.getDefault().post(connectPayload);
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

            String macAddress = gatt.getDevice().getAddress();

            // Unknown or inactive devices are ignored, so their disconnect posts no event and
            // schedules no reconnect.
            if (getDevice(macAddress) == null || !getDevice(macAddress).active) {
                return;
            }

            if (getDevice(macAddress).defaultSmsType == 1 || getDevice(macAddress).defaultSmsType == 0) {
                getDevice(macAddress).defaultSmsType = 2;

            }

            /*
            * Delete inactive devices from the database and the device lists.
            */
            // A copy is iterated, since removeFromList removes from devices.
            for (Device device : new ArrayList<>(devices)) {
                if (!device.active) {
                    // This also deletes the pending device that addTmpDeviceToList placed in
                    // devices while it was inactive, whenever some active device disconnects.
                    AppServices.getDatabaseHelper().deleteDevice(device);
                    removeFromList(device.macAddress);
                    EventBus.getDefault().post(new AppEvent<>(EventCommand.CANCEL_LOW_BATTERY_NOTIFICATION));
                }
            }

            EventPayload disconnectPayload = new EventPayload(EventType.DEVICE_CONNECTION);
            disconnectPayload.description = DateKeyUtils.parseDateSecond(AppServices.getISOtime());
            disconnectPayload.address = "Disconnect";
            disconnectPayload.code = gatt.getDevice().getAddress();
            disconnectPayload.payload = String.valueOf("0");
            EventBus.getDefault().post(disconnectPayload);

            // The device is looked up again after the purge; being active, it is still in the map.
            // Status 2 schedules a reconnect check 3 s later if any devices remain and Bluetooth
            // is on.
            if (getDevice(macAddress).defaultSmsType == 2) {

                if (reconnectHandler == null) {
                    reconnectHandler = new Handler();
                }
                reconnectHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        if (devices.size() > 0 && bluetoothOn) {
                            startReconnectTimer();
                        }
                    }
                }, 3000);

            }

            EventBus.getDefault().post(new AppEvent<>(EventCommand.UPDATE_NOTIFICATION));

        }

        // Posted after either branch, and also for other states such as connecting.
        EventBus.getDefault().post(new AppEvent<>(EventCommand.DEVICE_DATA_CHANGE));
    }

    /**
     * The static field is set through this. The device is saved inactive, so a reload keeps it out
     * of devicesByMac; a null argument clears it without touching the database.
     */
    public void setTmpNewDevice(Device tmpDevice) {
        this.tmpDevice = tmpDevice;


        if (this.tmpDevice != null) {
            this.tmpDevice.active = false;
            AppServices.getDatabaseHelper().insertDevice(this.tmpDevice);
        }
    }

    public void onReadRemoteRssi(BluetoothGatt gatt, final int rssi, int status) {
        // Maps dBm linearly onto 0-100: -100 gives 0, -80 gives 50 and -60 gives 100, while -50
        // would give 125 and is capped at 100.
        int signal = (int) ((rssi + 100) * 2.5);

        if (signal > 100) {
            signal = 100;
        }

        AppEvent rssiEvent = new AppEvent<>(EventCommand.UPDATE_DEVICE_INFO_SIGNAL);
        rssiEvent.deviceMac = gatt.getDevice().getAddress();
        rssiEvent.deviceSignal = String.valueOf((signal < 100) ? signal : 100);

        EventBus.getDefault().post(rssiEvent);
    }

    /**
     * Other devices are disconnected again 10 s after the update ends, except one whose update
     * has begun in those 10 s.
     */
    public void onUpdateFirmwareEnd(final String deviceMac) {

        if (mainHandler == null)
            mainHandler = new Handler(Looper.getMainLooper());

        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // When no update is running at that point, deviceMac is the one kept connected.
                BluetoothGatt updating = bleHelper.getUpdatingGatt();
                disconnectOthers(updating != null ? updating.getDevice().getAddress() : deviceMac);
            }
        }, 10000);
    }

    private String bytesToString(byte[] bytes) {
        final StringBuilder stringBuilder = new StringBuilder(bytes.length);
        for (byte byteChar : bytes)
            stringBuilder.append(String.format("%02X ", byteChar));

        int index = bytes.length;
        // The cut falls at the first zero byte, so zero padding is dropped; with no zero byte the
        // whole array becomes the string.
        for (int i = 0; i < bytes.length; i++) {
            if (bytes[i] == 0) {
                index = i;
                break;
            }
        }

        // The kept bytes are decoded with the platform default charset.
        return new String(bytes, 0, index);
    }


    /**
     * The value is byte 1 read as unsigned (0-255). The event is posted even for a MAC not in the
     * active map, but warnings and saving need the device to be there.
     */
    private void handleBatteryData(byte[] dataArray, String deviceMac) {
        final int batteryValue = 0xff & dataArray[1];
        AppEvent batteryEvent = new AppEvent<>(EventCommand.UPDATE_DEVICE_INFO_BATTERY);
        batteryEvent.deviceMac = deviceMac;
        batteryEvent.deviceBattery = batteryValue;
        EventBus.getDefault().post(batteryEvent);

        if (devicesByMac.get(deviceMac) != null) {

            Device device = devicesByMac.get(deviceMac);
            String deviceName = devicesByMac.get(deviceMac).deviceName;

            /*
                *
                * Warn once when the value drops below 110 after being unknown (0) or at least 110;
                * cancel the warning when it rises above 110.
                *
                */
            if (batteryValue < 110) {

                // For example, a stored 120 and a new read of 105 gives a warning; a next read of
                // 100 with 105 stored gives none.
                if (devicesByMac.get(deviceMac).batteryValue == 0 || devicesByMac.get(deviceMac).batteryValue >= 110) {

                    if (MainActivity.isActivityVisible()) {

                        AppEvent lowBatteryDialogEvent = new AppEvent<>(EventCommand.POP_LOW_BATTERY_DIALOG);
                        lowBatteryDialogEvent.description = String.format(getContext().getResources().getString(R.string.str_low_battery), deviceName);
                        lowBatteryDialogEvent.buttonText = getContext().getResources().getString(R.string.str_ok);
                        EventBus.getDefault().post(lowBatteryDialogEvent);


                    } else {

                        AppEvent lowBatteryNotificationEvent = new AppEvent<>(EventCommand.ISSUE_LOW_BATTERY_NOTIFICATION);
                        lowBatteryNotificationEvent.deviceName = deviceName;
                        EventBus.getDefault().post(lowBatteryNotificationEvent);
                    }

                    // An email goes out for each warning, whether it was shown as a dialog or as a
                    // notification.
                    notifyLowBatteryByEmail(deviceMac);
                }

            } else if (batteryValue >= 110) {

                // A reading of exactly 110 neither warns nor cancels.
                if (batteryValue > 110) {
                    EventBus.getDefault().post(new AppEvent<>(EventCommand.CANCEL_LOW_BATTERY_NOTIFICATION));
                }
            }

            // The new value is saved only after the checks, because they compare against the
            // previous value.
            device.batteryValue = batteryValue;
            device.save();
        }
    }

    private void notifyLowBatteryByEmail(String deviceMac) {

        // The recipient comes from the encrypted "notify_email" entry in the "wiso" preferences;
        // the exchange engine does the sending.
        SharedPreferences prefs = getContext().getApplicationContext().getSharedPreferences("wiso", Context.MODE_PRIVATE);

        NotifyEmailToEvent event = new NotifyEmailToEvent();
        event.language = AppUtils.getLanguage();
        event.device_name = devicesByMac.get(deviceMac).deviceName;
        event.recipient_email = EncryptedPrefs.getEncryptedString(prefs, "notify_email", "encryption_notify_email");
        AppServices.getExchangeEngine().notifyLowBatteryViaEmail(event);
    }

    /**
     * Looks the characteristic up by name, while readPressure reads by UUID; both do nothing
     * without a helper.
     */
    public void readBattery(String deviceMac) {
        if (bleHelper != null) {
            bleHelper.getCharacteristicInfo(deviceMac, "Battery information");
        }
    }

    public void readPressure(String deviceMac) {
        if (bleHelper != null) {
            bleHelper.readCharacteristic(deviceMac, GattUuids.wisoKeyUuid);
        }
    }

    public void readSignal(String deviceMac) {

        // Skipped while an update is running.
        if (bleHelper != null && !isUpdatingFirmware())
            bleHelper.getCharacteristicInfo(deviceMac, "remote rssi");
    }

    public void reloadDevices() {
        reloadDeviceList();
        AppServices.getStateManager().reloadDeviceInfo();
    }

    /**
     * Closes only this GATT through the helper; the device lists and the database are untouched.
     */
    public void removeDevice(final BluetoothGatt gatt) {
        bleHelper.close(gatt, true);
    }

    /**
     * deviceMac must be in the active map. The row is first saved inactive, then its receivers and
     * the row itself are deleted, and only then are the GATT closed and both lists and the state
     * manager updated.
     */
    public void removeDevice(String deviceMac) {

        Device removingDevice = devicesByMac.get(deviceMac);
        removingDevice.active = false;
        removingDevice.save();

        deleteReceivers(removingDevice);

        removingDevice.delete();

        bleHelper.close(deviceMac);

        devices.remove(removingDevice);

        devicesByMac.remove(deviceMac);

        EventBus.getDefault().post(new AppEvent<>(EventCommand.UPDATE_NOTIFICATION));

        AppServices.getStateManager().reloadDeviceInfo();
    }

    public void setReportPressureTimer() {
    }

    /**
     * The interval is in milliseconds, as computed by startReconnectTimer; nothing is scheduled
     * while Bluetooth is off.
     */
    public void setBleAutoConnectTimer(int interval) {
        if (!bluetoothOn)
            return;
        AlarmScheduler.setReconnectAlarm("com.alrono.wiso.ble_auto_connect", 1027, interval);
    }

    public void setReportDeviceTimer() {
        // Repeats every 12 hours.
        AlarmScheduler.setRepeatAlarm("com.alrono.wiso.report_device", 1023, TimeUnit.HOURS.toMillis(12));

    }

    /**
     * Does nothing for a MAC that is not in the active map. On OK, the listener repeats the
     * forced-update steps.
     */
    public void showNeedUpdateDialog(final String deviceMac, final String firmwareRevision) {

        if (devicesByMac.get(deviceMac) != null) {

            UpdateMessage needUpdateDialogEvent = new UpdateMessage(0);
            needUpdateDialogEvent.description = String.format(getContext().getResources().getString(R.string.str_oad_dialog_msg_has_new_fw), devicesByMac.get(deviceMac).deviceName);
            needUpdateDialogEvent.positiveButton = getContext().getResources().getString(R.string.str_ok);
            needUpdateDialogEvent.negativeButton = getContext().getResources().getString(R.string.str_cancel);
            needUpdateDialogEvent.listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    switch (which) {
                        case Dialog.BUTTON_POSITIVE:

                            if (firmwareUpdaters.get(deviceMac) == null) {
                                firmwareUpdaters.put(deviceMac, new FirmwareUpdater(BleDeviceManager.this, deviceMac, firmwareRevision));
                            }

                            // Unlike the forced path, the wait view and the 1 s interval write
                            // happen even when prepareUpdateFirmware fails.
                            if (!bleHelper.isFirmwareUpdating()) {

                                disconnectOthers(deviceMac);

                                if (bleHelper.prepareUpdateFirmware(deviceMac, String.valueOf(firmwareLabels.get(deviceMac)))) {
                                    EventBus.getDefault().post(new AppEvent<>(EventCommand.TURN_SCREEN_ON));
                                }

                                EventBus.getDefault().post(new AppEvent<>(EventCommand.SHOW_WAIT_VIEW));

                                // This Handler binds to the looper of the thread running onClick.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        applyConnectionInterval(deviceMac);
                                    }
                                }, 1000);
                            }

                            break;
                        case Dialog.BUTTON_NEGATIVE:

                            // Cancel removes the update notification (request code 1007) and
                            // clears the helper's updating flag.
                            AppEvent cancelNotificationEvent = new AppEvent<>(EventCommand.CANCEL_NOTIFICATION);
                            cancelNotificationEvent.requestCode = 1007;
                            EventBus.getDefault().post(cancelNotificationEvent);
                            bleHelper.setIsFirmwareUpdating(false);
                            break;
                    }

                }
            };

            EventBus.getDefault().post(needUpdateDialogEvent);
        }
    }

    public void startDiscoverService(String macAddress) {
        bleHelper.startDiscoverService(macAddress);
    }

    /**
     * Each active device that is not online gets a delayed connect unless an update is running.
     * The alarm is set once, using the delay of the last such device visited in map order.
     */
    public void startReconnectTimer() {

        if (!bluetoothOn)
            return;

        boolean shouldStart = false;
        int delay = 0;
        for (Device device : devicesByMac.values()) {
            if (device.defaultSmsType != 1) {

                if (getDevice(device.macAddress).defaultEmailType < 3) {
                    // With defaultEmailType below 3 the delay is 60 s in standby or 150 s
                    // otherwise; with 3 or more it is 15 min in standby or 450 s otherwise.
                    delay = (AppServices.getStateManager().getState().equals(AgentState.STATE_STAND_BY)) ? 60000 : 60000 * 2 + 30000;
                } else {
                    delay = (AppServices.getStateManager().getState().equals(AgentState.STATE_STAND_BY)) ? 60000 * 15 : 60000 * 7 + 30000;
                }

                if (!bleHelper.isFirmwareUpdating())
                    connectWithDevice(device.macAddress);

                // The alarm is set even when an update holds back the connects.
                shouldStart = true;
            }
        }

        if (shouldStart) {
            setBleAutoConnectTimer(delay);
        }

    }

    public void setReportSmsServiceTimer() {
        // Repeats every 10 hours.
        AlarmScheduler.setRepeatAlarm("com.alrono.wiso.report", 1024, TimeUnit.HOURS.toMillis(10));

    }

    public void startReportTimer() {
        // The three timers start 30 s after this call, on the caller's looper.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setReportSmsServiceTimer();
                setReportDeviceTimer();
                setReportPressureTimer();
            }
        }, 30000);
    }

    public void writeEndToDevice(final String deviceMac) {

        if (bleHelper != null) {
            // The wiso key end value is written only when the serial number is exactly "WISO"; the
            // push key end value is written 1 s later for every device.
            if (getDevice(deviceMac).serialNumber != null && getDevice(deviceMac).serialNumber.equals("WISO")) {
                bleHelper.writeEndToGatt(deviceMac, GattUuids.wisoKeyUuid);
            } else {
                Log.d("thewiso", "writeEndToDevice device name:" + getDevice(deviceMac).serialNumber);
            }
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                bleHelper.writeEndToGatt(deviceMac, GattUuids.pushKeyUuid);
            }
        }, 1000);
    }

    private void deleteReceivers(Device device) {

        // Removes each receiver linked to the device, before removeDevice deletes the device row.
        for (Receiver receiver : device.getReceivers()) {
            receiver.delete();
        }
    }

}
