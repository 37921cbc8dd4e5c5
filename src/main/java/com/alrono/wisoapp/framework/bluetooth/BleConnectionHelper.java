/*
 * Runs as a bound Android service that owns the app's Bluetooth LE links, keeps each GATT
 * connection in a static map keyed by device address, and sends GATT operations one at a time
 * through a single static command queue. Public methods and discovery put numbered GattCommand
 * entries on the queue; startQueue and QueueNext take them one by one, GATT callbacks call
 * QueueNext when an operation finishes, and a delayed runnable clears a stuck busy flag after 3 s.
 * Read, write, change, RSSI and connection events go to BleDeviceManager, and key presses raise an
 * emergency through the state manager or by starting MainActivity. For a firmware update,
 * prepareUpdateFirmware loads an image from assets and startProgramming writes its header, then
 * starts a 40 ms timer task. sendNextBlock sends 16 image bytes per call until
 * finishFirmwareUpdate posts the result on EventBus.
 */
package com.alrono.wisoapp.framework.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import com.alrono.cn.wiso.R;
import com.alrono.wisoapp.MainActivity;
import com.alrono.wisoapp.Util.PacketHeader;
import com.alrono.wisoapp.Util.events.AppEvent;
import com.alrono.wisoapp.Util.events.EventCommand;
import com.alrono.wisoapp.Util.events.UpdateMessage;
import com.alrono.wisoapp.framework.AppServices;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A service that runs in the background to perform Bluetooth LE tasks
 * Provides APIs to perform Bluetooth LE functions
 */
public class BleConnectionHelper extends Service {

    /**
     * Queue size that startQueue records while a command is in flight; it is replaced only when it
     * is zero or still equals the current queue size.
     */
    private static int pendingCount;
    /**
     * Set when a GATT operation is started and cleared by the write, descriptor-write and changed
     * callbacks, by QueueNext on an empty queue, or by the wait runnable after 3 s; startQueue
     * runs the queue directly only while this is false.
     */
    static boolean busy;

    public static String lastPath;
    public static String defaultFirmwareName;
    /**
     * Times shown by the connection-time notification.
     */
    public static String connectionTimeStart, connectionTimeEnd;

    /**
     * Set by initialize; every GATT callback forwards to it, so initialize must run before any
     * connection is made.
     */
    BleDeviceManager deviceManager;

    /**
     * Shared by every device and command code; a write is tried three times in a row (retries at 0
     * and 1, disconnect when it reaches 2) before the device is disconnected.
     */
    private int writeRetries;
    /**
     * Same scheme as writeRetries but counts only code 2 reads.
     */
    private int readRetries;

    /**
     * Read from the timer, GATT callback and main threads. While true, key presses raise no
     * emergency, startQueue dispatches nothing, and startDiscoverService disconnects instead of
     * discovering.
     */
    volatile boolean firmwareUpdating = false;

    /**
     * Bound to the looper of the thread that constructs the service; startWaitThread posts its 3 s
     * runnable here.
     */
    private Handler waitHandler = new Handler();

    /**
     * Static, so all instances share it. Entries are added by connect and removed by the code 3
     * close, deleteBluetoothGatt, close(String) and clearBluetoothGattMap. QueueNext skips any
     * command whose address has no entry.
     */
    static Map<String, GattConnection> gattConnections = new HashMap<>();

    /**
     * Non-null from prepareUpdateFirmware until finishFirmwareUpdate; a disconnect of the device
     * with this address ends the update run.
     */
    BluetoothGatt updatingGatt = null;

    // OAD characteristics used during a firmware update
    private BluetoothGattCharacteristic identifyCharacteristic = null;
    /**
     * Taken from the connection's stored characteristics by prepareUpdateFirmware;
     * identifyCharacteristic receives the 12-byte header and this one the 18-byte blocks.
     */
    private BluetoothGattCharacteristic blockCharacteristic = null;

    /**
     * Held only while programming; acquired in startProgramming and released in
     * finishFirmwareUpdate.
     */
    private PowerManager.WakeLock wakeLock = null;

    /**
     * Filled by a single read call in loadFirmwareFile; sendNextBlock copies from it at
     * progress.position.
     */
    private final byte[] firmwareBuffer = new byte[262144]; // 256K
    /**
     * Two index bytes plus 16 image bytes, rewritten for each block.
     */
    private final byte[] blockBuffer = new byte[18];
    /**
     * Created lazily by disconnect(BluetoothGatt) or startDiscoverService and posts to the main
     * looper.
     */
    private Handler mainHandler;

    /**
     * Filled from bytes 4 to 11 of the loaded image and sent by startProgramming; updateProgress
     * uses its minor field to estimate the total time.
     */
    PacketHeader firmwareHeader = new PacketHeader();
    private PacketHeader deviceHeader = new PacketHeader();
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Recreated by startProgramming for each run and cancelled in finishFirmwareUpdate.
     */
    private Timer programTimer = null;

    /**
     * Holds sequence, position, chunkSize and count for the current run; reset by
     * startProgramming.
     */
    FirmwareProgress progress = new FirmwareProgress(this);
    private TimerTask programTask = null;

    /**
     * One FIFO for all devices. The enqueue methods, removeQueuedCommands and QueueNext are
     * synchronized on the service instance.
     */
    private static Queue<GattCommand> commandQueue = new LinkedList<>();

    // Implementation of the Callback Methods for getting events from BluetoothGatt
    private final BluetoothGattCallback gattCallback =
            new BluetoothGattCallback() {

                // A "Push key" or "Wiso key" change queues a code 0 write of 0xF0 back to the same
                // characteristic and raises an emergency named "button" or "whistle". A battery
                // change queues only the code 0 write, and it does so even during an update.
                @Override
                public void onCharacteristicChanged(BluetoothGatt gatt,
                                                    BluetoothGattCharacteristic characteristic) {
                    // The lookup defaults to an empty string, so an unknown UUID matches none of
                    // the three names and is only forwarded.
                    if ((GattUuids.lookup(characteristic.getUuid().toString(), "")).equals("Push key")) {
                        if (!firmwareUpdating) {
                            enqueueCommand(characteristic, gatt, 0);
                            // notifyEmergency calls startQueue before busy is cleared below, so
                            // the queued write starts at once only if no operation is marked in
                            // flight; otherwise the 3 s wait runnable picks it up.
                            notifyEmergency(gatt, characteristic, "button");
                        }
                    } else if ((GattUuids.lookup(characteristic.getUuid().toString(), "")).equals("Wiso key")) {
                        if (!firmwareUpdating) {
                            enqueueCommand(characteristic, gatt, 0);
                            notifyEmergency(gatt, characteristic, "whistle");
                        }
                    } else if ((GattUuids.lookup(characteristic.getUuid().toString(), "")).equals("Battery information")) {
                        enqueueCommand(characteristic, gatt, 0);
                    }

                    // Clearing busy here lets the next startQueue call dispatch directly; this
                    // callback does not call QueueNext itself.
                    busy = false;

                    deviceManager.onCharacteristicChanged(gatt, characteristic);

                }

                @Override
                public void onCharacteristicRead(BluetoothGatt gatt,
                                                 BluetoothGattCharacteristic characteristic,
                                                 int status) {

                    // The read result is forwarded before the queue advances. busy is not cleared
                    // here; QueueNext sets it true if another command is dispatched and false if
                    // the queue is empty.
                    deviceManager.onCharacteristicRead(gatt, characteristic, status);

                    QueueNext();
                }


                @Override
                public void onCharacteristicWrite(BluetoothGatt gatt,
                                                  BluetoothGattCharacteristic characteristic,
                                                  int status) {

                    // A completed write frees the queue. OAD block writes also end here, and the
                    // QueueNext call then has nothing to run, since prepareUpdateFirmware emptied
                    // the queue.
                    busy = false;

                    deviceManager.onCharacteristicWrite(gatt, characteristic, status);

                    QueueNext();
                }

                // Synchronized on the callback object, not on the service, so it does not block
                // the synchronized queue methods for long; removeQueuedCommands still takes the
                // service lock.
                @Override
                public synchronized void onConnectionStateChange(BluetoothGatt gatt, int status,
                                                                 int newState) {

                    if (newState == BluetoothProfile.STATE_CONNECTED) {

                        // Commands left over for this address from an earlier link are dropped,
                        // except pending closes, so a fresh connection starts with an empty
                        // backlog for that device.
                        removeQueuedCommands(gatt);
                        deviceManager.onConnectionStageChange(gatt, status, newState);

                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

                        // The update device is matched by address. Losing it mid-run ends the
                        // update, which reports failure unless the sequence already reached
                        // chunkSize.
                        if ((updatingGatt != null) && gatt.getDevice().getAddress().equals(updatingGatt.getDevice().getAddress())) {

                            finishFirmwareUpdate();
                        }

                        removeQueuedCommands(gatt);

                        deviceManager.onConnectionStageChange(gatt, status, newState);

                        // No further callback will arrive for this device, so the queue moves on
                        // to commands for other devices here.
                        QueueNext();
                    }
                }

                @Override
                public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
                                              int status) {
                    // Completes the client-config descriptor write started by setNotify for codes
                    // 1 and 8.
                    busy = false;

                    QueueNext();
                }

                @Override
                public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
                    // RSSI reads are started directly by getCharacteristicInfo and are not queued,
                    // but their completion still advances the queue.
                    super.onReadRemoteRssi(gatt, rssi, status);
                    deviceManager.onReadRemoteRssi(gatt, rssi, status);
                    QueueNext();
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {

                    // On success, readable key and battery characteristics get a code 2 read.
                    // Notifying key and battery characteristics get a code 1 enable, queued after
                    // any read of the same characteristic. The discovered characteristics that
                    // later calls need are stored in the connection's map. A failed discovery
                    // queues a disconnect.
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        // The entry that connect created for this address receives the stored
                        // characteristics.
                        final GattConnection connection = gattConnections.get(gatt.getDevice().getAddress());

                        // Local set used only to skip repeated UUIDs across services; cleared once
                        // the scan ends.
                        final Map<String, BluetoothGattCharacteristic> cache = new HashMap<>();

                        // Loops through available GATT Services.
                        for (BluetoothGattService gattService : gatt.getServices()) {
                            for (BluetoothGattCharacteristic gattCharacteristic : gattService.getCharacteristics()) {

                                // Each characteristic UUID is handled only once
                                if (cache.get(gattCharacteristic.getUuid().toString()) == null) {
                                    cache.put(gattCharacteristic.getUuid().toString(), gattCharacteristic);
                                    int charaProp = gattCharacteristic.getProperties();

                                    // A characteristic that is both readable and notifying, such
                                    // as the battery one, ends up with a read followed by a
                                    // notification enable.
                                    if (isReadable(charaProp)) {
                                        if ((GattUuids.lookup(gattCharacteristic.getUuid().toString(), "")).equals("Push key") ||
                                                (GattUuids.lookup(gattCharacteristic.getUuid().toString(), "")).equals("Wiso key") ||
                                                (GattUuids.lookup(gattCharacteristic.getUuid().toString(), "")).equals("Battery information")) {

                                            // Read the current characteristic's value
                                            enqueueCommand(gattCharacteristic, gatt, 2);

                                        }

                                        // Here the lookup defaults to the UUID string itself
                                        // rather than an empty string, so an unknown UUID compares
                                        // its own text against the two names.
                                        if ((GattUuids.lookup(gattCharacteristic.getUuid().toString(), gattCharacteristic.getUuid().toString())).equals("device information") ||
                                                (GattUuids.lookup(gattCharacteristic.getUuid().toString(), gattCharacteristic.getUuid().toString())).equals("firmware revision")) {
                                            connection.characteristics.put(gattCharacteristic.getUuid().toString(), gattCharacteristic);
                                        }
                                    }

                                    // Checks only PROPERTY_NOTIFY, so indication-only
                                    // characteristics are not matched.
                                    if (isIndicatable(charaProp)) {

                                        if ((GattUuids.lookup(gattCharacteristic.getUuid().toString(), "")).equals("Push key") ||
                                                (GattUuids.lookup(gattCharacteristic.getUuid().toString(), "")).equals("Wiso key") ||
                                                (GattUuids.lookup(gattCharacteristic.getUuid().toString(), "")).equals("Battery information")) {

                                            connection.characteristics.put(gattCharacteristic.getUuid().toString(), gattCharacteristic);

                                            // Enable notifications on this characteristic
                                            enqueueCommand(gattCharacteristic, gatt, 1);
                                        }

                                        // The OAD characteristics are stored only if they have the
                                        // notify property; prepareUpdateFirmware needs both to
                                        // start an update.
                                        if ((GattUuids.lookup(gattCharacteristic.getUuid().toString(), "")).equals("Oad ffc1")) {
                                            connection.characteristics.put(gattCharacteristic.getUuid().toString(), gattCharacteristic);
                                        }

                                        if ((GattUuids.lookup(gattCharacteristic.getUuid().toString(), "")).equals("Oad ffc2")) {
                                            connection.characteristics.put(gattCharacteristic.getUuid().toString(), gattCharacteristic);
                                        }

                                    }
                                }
                            }
                        }

                        // The last command queued after discovery is code 8 on the OAD identify
                        // characteristic. It enables its notification and then writes 0x00 and
                        // 0x01 to it, in queue order. A device without it gets no code 8.
                        if (connection.characteristics.get(GattUuids.oadFfc1Uuid) != null)
                            enqueueCommand(connection.characteristics.get(GattUuids.oadFfc1Uuid), gatt, 8);
                        // Queued commands keep their own characteristic references, so clearing
                        // the local set does not affect them.
                        cache.clear();
                        // Starts the first discovery command at once if the queue is idle.
                        startQueue();
                    } else {
                        // Queued as code 5, so the disconnect runs after commands already waiting.
                        disconnect(gatt.getDevice().getAddress());
                    }


                }


            };

    /**
     * Returned from onBind to clients that bind to the service.
     */
    private final IBinder binder = new BleServiceBinder(this);


    /**
     * Registered by initialize for bond state changes and pairing requests.
     */
    private final BroadcastReceiver bondReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();


            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {

                // ERROR is the default when an extra is missing; it equals neither bond state
                // tested below.
                final int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE,
                        BluetoothDevice.ERROR);
                final int previousBondState = intent
                        .getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE,
                                BluetoothDevice.ERROR);

                // Unpaired while no devices are left
                if ((bondState == BluetoothDevice.BOND_NONE)
                        && previousBondState == BluetoothDevice.BOND_BONDED) {

                    // An empty device list after an unbond from the bonded state posts
                    // ISSUE_EMPTY_NOTIFICATION; other bond transitions are ignored.
                    if (AppServices.getBleDeviceManager().getDevices().size() == 0) {
                        EventBus.getDefault().post(new AppEvent<String>(EventCommand.ISSUE_EMPTY_NOTIFICATION));
                    }
                }
                // Answer the pairing request of a device this service connects to with the fixed PIN
            } else if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
                final BluetoothDevice device = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                // Pairing requests for devices without an entry in gattConnections are left to the
                // system.
                if (device == null || !gattConnections.containsKey(device.getAddress())) {
                    return;
                }

                try {
                    // The hidden BluetoothDevice methods are reached by reflection; if the lookup
                    // or the call fails, the stack trace is printed and the request is left
                    // unanswered.
                    final Method m = BluetoothDevice.class.getMethod(
                            "convertPinToBytes", new Class[]{String.class});
                    final byte[] pinBytes = (byte[]) m.invoke(
                            BluetoothDevice.class, "062415");
                    final Method m2 = BluetoothDevice.class.getMethod(
                            "setPin", new Class[]{byte[].class});
                    m2.invoke(device, pinBytes);
                } catch (final NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (final IllegalAccessException e) {
                    e.printStackTrace();
                } catch (final InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
        }
    };



    /**
     * The first pass collects the matching commands and the second removes them, so the queue is
     * not changed while it is being iterated. Matching is by device address, not by BluetoothGatt
     * instance.
     */
    private synchronized void removeQueuedCommands(BluetoothGatt gatt) {

        List<GattCommand> toBeDeleted = new ArrayList<>();

        for (GattCommand command : commandQueue) {
            if (command.gatt.getDevice().getAddress().equals(gatt.getDevice().getAddress())) {
                toBeDeleted.add(command);
            }
        }
        // Pending close commands are kept
        for (GattCommand command : toBeDeleted) {
            // Code 3 closes are kept so a close requested before the state change still runs.
            if (command.count != 3) {
                commandQueue.remove(command);
            }
        }

    }

    /**
     * Routes the emergency to the state manager when MainActivity is visible and otherwise starts
     * MainActivity with the device address and trigger, then kicks the queue.
     */
    private void notifyEmergency(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, String eventType) {
        int key_value = characteristic.getValue()[0];
        String source = String.valueOf(key_value);

        if (MainActivity.isActivityVisible()) {

            AppServices.getStateManager().deviceCallEmergency(gatt.getDevice().getAddress(), eventType);

        } else {
            startEmergencyActivity(gatt.getDevice().getAddress(), eventType);
        }

        startQueue();
    }


    /**
     * flags carries the single byte that code 9 writes.
     */
    private synchronized void enqueueWrite(BluetoothGattCharacteristic gattCharacteristic, BluetoothGatt gatt, byte value, int command) {
        GattCommand gattCommand = new GattCommand(this, gattCharacteristic, gatt, command);
        gattCommand.flags = value;

        commandQueue.add(gattCommand);
    }


    /**
     * Only adds to the queue; the caller must call startQueue or rely on a later callback's
     * QueueNext for it to run.
     */
    private synchronized void enqueueCommand(BluetoothGattCharacteristic gattCharacteristic, BluetoothGatt gatt, int command) {

        GattCommand gattCommand = new GattCommand(this, gattCharacteristic, gatt, command);

        commandQueue.add(gattCommand);
    }


    private void logMessage(String message) {
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a non-activity
     * context. MainActivity receives the address and trigger as extras under this action.
     */
    private void startEmergencyActivity(String addr, String eventType) {

        Bundle extras = new Bundle();
        extras.putString("device_mac_address", addr);
        extras.putString("trigger", eventType);

        Intent startActivityIntent =
                new Intent(AppServices.getContext(), MainActivity.class);
        startActivityIntent.putExtras(extras);
        startActivityIntent.setAction("com.alrono.wiso.background.call.EMERGENCY");
        startActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AppServices.getContext().startActivity(startActivityIntent);
    }

    private boolean isReadable(int charaProp) {
        return (charaProp & BluetoothGattCharacteristic.PROPERTY_READ) > 0;
    }

    /**
     * Returns false for a null characteristic or when the stack refuses the read; case 2 of
     * QueueNext then handles the retry.
     */
    private boolean readCharacteristicSafely(BluetoothGatt gatt, BluetoothGattCharacteristic gattCharacteristic) {

        if (gattCharacteristic != null) {

            if (!gatt.readCharacteristic(gattCharacteristic)) {
                logMessage("readCharacteristic failed:" + gattCharacteristic.getUuid().toString() + "   [ " + gatt.getDevice().getAddress() + " ]");
                return false;
            } else {
                return true;
            }
        }

        return false;
    }

    /**
     * On failure this queues a code 1 command itself, in addition to any retry the caller queues,
     * and returns false.
     */
    private boolean setNotificationSafely(BluetoothGatt gatt, BluetoothGattCharacteristic gattCharacteristic, boolean enable) {

        if (!setNotify(gatt, gattCharacteristic, enable)) {

            enqueueCommand(gattCharacteristic, gatt, 1);

            logMessage("Sensor notification failed: " + gattCharacteristic.getUuid().toString());

            return false;
        } else {
            return true;
        }
    }


    /**
     * Reads an asset when fAssetFile is true and a file path otherwise, and returns false only on
     * an IOException. The label is 'B' for an odd major and 'A' for an even one: major 0x0003
     * gives 'B', 0x0002 gives 'A'.
     */
    private boolean loadFirmwareFile(String filename, boolean fAssetFile) {
        boolean fSuccess = false;

        try {
            InputStream stream;

            if (fAssetFile) {
                stream = this.getAssets().open(filename);
            } else {
                File f = new File(filename);
                stream = new FileInputStream(f);
            }

            stream.read(firmwareBuffer, 0, firmwareBuffer.length);
            stream.close();
        } catch (IOException e) {
            return fSuccess;
        }

        // get major, minor...
        firmwareHeader.major = ByteUtil.buildUint16(firmwareBuffer[5], firmwareBuffer[4]);
        // Built from bytes 7 and 6, as major is from bytes 5 and 4; the checksum is bytes 8 to 11.
        firmwareHeader.minor = ByteUtil.buildUint16(firmwareBuffer[7], firmwareBuffer[6]);


        firmwareHeader.label = (firmwareHeader.major & 0x01) == 1 ? 'B' : 'A';

        System.arraycopy(firmwareBuffer, 8, firmwareHeader.checksum, 0, 4);

        if (firmwareHeader.label != deviceHeader.label) {
            // image type differs from the one on the device
        }

        // Posts a progress message only if a second or more is already counted from an earlier run
        // and an update device is set.
        updateProgress();

        return true;
    }

    /**
     * Code 8: if the notification is enabled, two code 9 writes of 0x00 then 0x01 go to the end of
     * the queue. On failure, setNotificationSafely queues a code 1 instead.
     */
    private void enableSensorNotifications(BluetoothGatt gatt, BluetoothGattCharacteristic gattCharacteristic) {

        if (setNotificationSafely(gatt, gattCharacteristic, true)) {

            enqueueWrite(gattCharacteristic, gatt, (byte) 0x00, 9);
            enqueueWrite(gattCharacteristic, gatt, (byte) 0x01, 9);
        }
    }

    /**
     * Posts ISSUE_END_UPDATE_FIRMWARE_NOTIFICATION on the main looper 5 s later, with the success
     * or failure text chosen by the flag.
     */
    private void scheduleUpdateResult(boolean success) {

        new Handler(this.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                AppEvent appEvent = new AppEvent(EventCommand.ISSUE_END_UPDATE_FIRMWARE_NOTIFICATION);
                appEvent.requestCode = 1007;
                appEvent.description = success ? getString(R.string.str_oad_update_successful) : getString(R.string.str_oad_update_fail);

                EventBus.getDefault().post(appEvent);
            }
        }, 5000);
    }

    private boolean isIndicatable(int charaProp) {
        return (charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0;
    }

    /**
     * Enables local notification, then sets and writes the client-config descriptor. It returns
     * false if any step fails or the descriptor is missing; the write completes in
     * onDescriptorWrite.
     */
    private boolean setNotify(BluetoothGatt gatt, BluetoothGattCharacteristic gattCharacteristic, boolean enable) {

        if (gatt.setCharacteristicNotification(gattCharacteristic, enable)) {
            BluetoothGattDescriptor clientConfig = gattCharacteristic.getDescriptor(GattUuids.clientConfigUuid);

            if (clientConfig != null) {
                boolean result;

                if (enable) {
                    result = clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                } else {
                    result = clientConfig.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                }

                if (result) {
                    return gatt.writeDescriptor(clientConfig);
                }
            }
        }
        return false;
    }

    /**
     * A partial wake lock keeps the CPU running with the screen off while blocks are sent. It is
     * created only when none is held, so repeated calls take it once.
     */
    private void acquireWakeLock() {
        if (wakeLock == null) {
            PowerManager mgr = (PowerManager) getSystemService(Context.POWER_SERVICE);

            wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "PostLocationService");

            if (wakeLock != null) {
                wakeLock.acquire();
            }
        }
    }

    private void releaseWakeLock() {
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    /**
     * Synchronized because both the timer thread (through sendNextBlock) and the connection
     * callback can call it. Nulling updatingGatt at the end makes later calls only clear the flag.
     * Example: chunkSize 100 with sequence 100 reports success; sequence 57 reports failure.
     */
    final synchronized void finishFirmwareUpdate() {

        firmwareUpdating = false;


        if (updatingGatt != null) {

            if (programTimer != null) {
                programTimer.cancel();
                programTimer.purge();
            }

            if (programTask != null) {
                programTask.cancel();
                programTask = null;
            }


            identifyCharacteristic = null;
            blockCharacteristic = null;

            String addr = updatingGatt.getDevice().getAddress();
            // The message key is the device manager's stored MAC address for the update device.
            String key = deviceManager.getDevice(addr).macAddress;

            // sequence reaches chunkSize only after every block write was accepted. A run that
            // sent nothing or stopped early is reported as a failure.
            if (progress.sequence == 0 || progress.sequence != progress.chunkSize) {
                // failure

                final String bleAddr = updatingGatt.getDevice().getAddress();
                // On failure, the connection of this device is also closed and removed from the
                // map.
                UpdateMessage message = new UpdateMessage(key, -1, "-1", 2);

                message.description = getString(R.string.str_oad_update_fail);
                message.positiveButton = getString(R.string.str_ok);

                // The close runs 1 s later on the main looper, after the failure message below has
                // been posted.
                new Handler(getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Close and forget the connection of the failed device
                        if (gattConnections.get(bleAddr) != null && gattConnections.get(bleAddr).gatt != null) {
                            gattConnections.get(bleAddr).gatt.close();
                        }
                        deleteBluetoothGatt(bleAddr);

                    }
                }, 1000);

                EventBus.getDefault().post(message);
                scheduleUpdateResult(false);
            } else {
                // success

                UpdateMessage message = new UpdateMessage(key, 101, "101", 2);

                message.description = getString(R.string.str_oad_update_successful);
                message.positiveButton = getString(R.string.str_ok);

                EventBus.getDefault().post(message);
                scheduleUpdateResult(true);
            }

            // Released on both outcomes, after the result messages are posted.
            releaseWakeLock();
            deviceManager.onUpdateFirmwareEnd("");


            // Cleared last so the code above can still read the device address.
            updatingGatt = null;
        }
    }

    /**
     * Each call sends at most one block and adds 40 to progress.count, which matches the 40 ms
     * timer period. With chunkSize 3, calls 1 to 3 send blocks 0 to 2, and call 4 finds sequence
     * equal to chunkSize and ends the run.
     */
    final void sendNextBlock() {
        if (progress.sequence < progress.chunkSize) {
            // Set again here so a run stays active after each accepted block.
            firmwareUpdating = true;

            // Block layout: the block index as low and high byte, then 16 image bytes. Block 3
            // carries image bytes 48 to 63, since position grows by 16 per block.
            blockBuffer[0] = ByteUtil.loUint16(progress.sequence);
            blockBuffer[1] = ByteUtil.hiUint16(progress.sequence);

            System.arraycopy(firmwareBuffer, progress.position, blockBuffer, 2, 16);

            // blockBuffer is reused for every block, so its value is set just before each write.
            blockCharacteristic.setValue(blockBuffer);

            // A refused write leaves sequence and position unchanged, so the same block is
            // tried again on the next tick. Only a missing updatingGatt ends the run here.
            if (writeCharacteristic(updatingGatt, blockCharacteristic)) {
                ++progress.sequence;
                progress.position += 16;
            } else {
                if (updatingGatt == null) {
                    firmwareUpdating = false;
                }
            }
        } else {
            firmwareUpdating = false;
        }

        // Counted on every call, including refused writes, so count follows elapsed time rather
        // than sent blocks.
        progress.count += 40;

        // The final progress message and the result are produced only once the flag has dropped.
        if (!firmwareUpdating) {
            updateProgress();
            finishFirmwareUpdate();

        }
    }

    /**
     * With count 10000 ms, elapsedSec is 10. For minor 1000 and position 2000, minor*4/position is
     * 2.0, so the estimate is 20 s and the remaining time is "00:10". The rate is 2000/10 = 200
     * bytes per second. Nothing is posted before the first full second.
     */
    final void updateProgress() {
        int elapsedSec = progress.count / 1000;

        if (elapsedSec > 0) {
            int secRemain;
            int kbytesSec = progress.position / elapsedSec;
            float avgBytesPerMs = (float) (firmwareHeader.minor * 4) / progress.position;
            int estimateTimeSec = (int) (avgBytesPerMs * elapsedSec);


            String msg = String.format("Time: %d / %d sec", elapsedSec, estimateTimeSec);

            msg += String.format("    Bytes: %d (%d/sec)", progress.position, kbytesSec);

            // Remaining time as mm:ss
            secRemain = (estimateTimeSec - elapsedSec) % 60;
            int minRemain = (estimateTimeSec - elapsedSec) / 60;

            String sSecRemain = secRemain < 10 ? "0" + String.valueOf(secRemain) : String.valueOf(secRemain);
            String sMinRemain = minRemain < 10 ? "0" + String.valueOf(minRemain) : String.valueOf(minRemain);

            if (updatingGatt != null) {
                String str_remain = sMinRemain + ":" + sSecRemain;
                String key = deviceManager.getDevice(updatingGatt.getDevice().getAddress()).macAddress;
                // Integer division: sequence 37 of chunkSize 150 gives 3700/150 = 24.
                int percentage = (int) (progress.sequence * 100) / progress.chunkSize;

                EventBus.getDefault().post(new UpdateMessage(key, percentage, str_remain, 1));
            }
        }
    }

    /**
     * Takes one command at a time. Codes 3 and 5 get no GATT callback, so they call QueueNext
     * again at once. Returns true when a command for a known connection is dispatched and false
     * when the queue is empty.
     */
    public synchronized boolean QueueNext() {

        if (!commandQueue.isEmpty()) {
            // Set before polling so a concurrent startQueue does not dispatch a second command; an
            // empty queue clears it below.
            busy = true;

            GattCommand command = commandQueue.poll();
            if (command == null) {
                return false;
            }

            // Each skipped command recurses once, so a run of stale commands is drained in a
            // single call.
            if (command.gatt.getDevice() == null || gattConnections.get(command.gatt.getDevice().getAddress()) == null) {
                // Skip commands of unknown connections
                QueueNext();

            } else {

                // Command codes: 0 writes 0xF0, 1 enables notification, 2 reads, 3 closes and
                // forgets the connection, 5 disconnects, 6 writes 0xFF, 8 enables notification and
                // queues two code 9 writes, 9 writes command.flags. Any other code is dropped.
                switch (command.count) {

                    // wake device up
                    case 0:

                        if (!writeCharacteristic(command.gatt, command.characteristic, (byte) 0xF0)) {
                            // Example: three refused writes in a row. The first two requeue this
                            // command at the end of the queue, and the third resets the counter
                            // and queues a disconnect.
                            if (writeRetries < 2) {
                                ++writeRetries;
                                enqueueCommand(command.characteristic, command.gatt, 0);
                            } else {
                                writeRetries = 0;
                                disconnect(command.gatt.getDevice().getAddress());
                            }
                        } else {
                            writeRetries = 0;
                        }

                        break;

                    // enable notification
                    case 1:

                        // A failure here also queues a code 1 inside setNotificationSafely, so up
                        // to two retries may be added for one failure.
                        if (!setNotificationSafely(command.gatt, command.characteristic, true)) {
                            if (writeRetries < 2) {
                                ++writeRetries;
                                enqueueCommand(command.characteristic, command.gatt, 1);
                            } else {
                                writeRetries = 0;
                                disconnect(command.gatt.getDevice().getAddress());

                            }
                        } else {
                            writeRetries = 0;
                        }
                        break;

                    // read
                    case 2:

                        // A null characteristic falls through without a GATT call, so no callback
                        // clears busy and the queue waits for the 3 s wait runnable.
                        if (command != null) {
                            if (command.characteristic != null) {
                                if (!readCharacteristicSafely(command.gatt, command.characteristic)) {
                                    if (readRetries < 2) {
                                        ++readRetries;
                                        enqueueCommand(command.characteristic, command.gatt, 2);
                                    } else {
                                        // give up after repeated failures
                                        readRetries = 0;
                                        disconnect(command.gatt.getDevice().getAddress());
                                    }
                                } else {
                                    readRetries = 0;
                                }
                            }
                        }

                        break;

                    // close
                    case 3:

                        // Closes the GATT object and forgets the address; later commands for that
                        // address are then skipped by the check above.
                        command.gatt.close();
                        gattConnections.remove(command.gatt.getDevice().getAddress());
                        QueueNext();

                        break;

                    // disconnect
                    case 5:
                        // The disconnect is posted to the main looper, and its result arrives in
                        // onConnectionStateChange, which drops the device's remaining commands.
                        disconnect(command.gatt);
                        QueueNext();
                        break;

                    // write the OAD end value
                    case 6:

                        if (!writeCharacteristic(command.gatt, command.characteristic, (byte) 0xFF)) {
                            if (writeRetries < 2) {
                                ++writeRetries;
                                enqueueCommand(command.characteristic, command.gatt, 6);
                            } else {
                                writeRetries = 0;
                                disconnect(command.gatt.getDevice().getAddress());

                            }
                        } else {
                            writeRetries = 0;
                        }

                        break;

                    // enable notification and queue the init writes
                    case 8:
                        // The code 9 writes it queues run after everything already in the queue.
                        enableSensorNotifications(command.gatt, command.characteristic);
                        break;

                    // write the command's value
                    case 9:

                        // Code 9 has no retry; a refused write disconnects the device at once.
                        if (!writeCharacteristic(command.gatt, command.characteristic, command.flags)) {
                            disconnect(command.gatt.getDevice().getAddress());
                        }

                        break;

                    default:
                        break;
                }

                // Reached for any dispatched code, including unknown ones that are dropped.
                return true;
            }

        } else {
            // An empty queue frees the flag so the next startQueue dispatches directly.
            busy = false;
        }

        return false;
    }



    /**
     * After using a given BLE device, the app must call this method to ensure resources are
     * released properly.
     */

    public void clearBluetoothGattMap() {
        // Only forgets the entries; the GATT objects themselves are not closed here.
        if (gattConnections != null)
            gattConnections.clear();
    }

    /**
     * Each connection gets a queued code 3 close. Those not closed at once still run later through
     * QueueNext, which closes the GATT and removes an entry already gone from the cleared map.
     */
    public void close() {

        try {

            // close(gatt, true) may run the queued close at once, which removes the entry from the
            // map, so a copy is iterated and every connection is closed before the map is cleared.
            for (GattConnection connection : new ArrayList<>(gattConnections.values())) {
                close(connection.gatt, true);
            }
            gattConnections.clear();

        } catch (ConcurrentModificationException e) {
            // ignored
        }

    }

    /**
     * After using a given BLE device, the app must call this method to ensure resources are
     * released properly.
     */
    public void close(BluetoothGatt gatt, boolean remove) {

        // With remove true, a code 3 command closes the link in queue order after earlier commands
        // for the device and then drops the map entry. With false, the link is closed at once and
        // the map is left unchanged.
        if (gatt != null) {
            if (remove) {
                enqueueCommand(null, gatt, 3);
                startQueue();
            } else {
                gatt.close();
            }
        }
    }

    public void close(String addr) {

        // Unknown devices are ignored. A defaultSmsType of 1 closes at once and removes the entry;
        // any other value queues a code 3 close.
        if (deviceManager.getDevice(addr) != null) {

            if (deviceManager.getDevice(addr).defaultSmsType != 1) {

                if (gattConnections.get(addr) != null) {
                    close(gattConnections.get(addr).gatt, true);
                }

            } else {
                if (gattConnections.get(addr) != null) {
                    close(gattConnections.get(addr).gatt, false);
                    gattConnections.remove(addr);
                }
            }
        }
    }


    /**
     * Connects to the GATT server hosted on the given device.
     *
     * @return Return true if the connection is initiated successfully. The connection result is reported asynchronously through the {@code
     * BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)} callback.
     */
    public boolean connect(String address) {

        // Returns false for a missing adapter or address, an unknown device, or a device already
        // connected. It returns true when it reuses an existing GATT object, even if that
        // reconnect attempt was refused, and also when it opens a new one.
        final GattConnection connection = gattConnections.get(address);

        if ((bluetoothAdapter == null) || (address == null)) {
            return false;
        }

        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);


        if (device == null) {
            return false;
        }

        // Already connected
        if (bluetoothManager.getConnectionState(device, BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED) {
            return false;
        }

        // Previously connected device. Try to reconnect.
        if ((gattConnections.containsKey(address)) && (connection != null) && (connection.gatt != null)) {
            if (connection.gatt.connect()) {
                Log.i("thewiso", "Trying to use an existing mBluetoothGatt for connection.");
                gattConnections.put(address, connection);
            }
            return true;
        } else {
            // We want to directly connect to the device, so we are setting the autoConnect parameter to false.
            BluetoothGatt localGatt = device.connectGatt(this, false, gattCallback);

            // Every connection shares gattCallback; the callbacks tell devices apart by address.
            GattConnection _connection = new GattConnection(this, localGatt);

            gattConnections.put(device.getAddress(), _connection);

            return true;
        }
    }

    /**
     * Only drops the map entry; it does not close the GATT object.
     */
    public void deleteBluetoothGatt(String address) {

        if (gattConnections != null)
            gattConnections.remove(address);
    }




    /**
     * Run on the main looper; the outcome arrives later in onConnectionStateChange.
     */
    public void disconnect(BluetoothGatt gatt) {

        if (mainHandler == null)
            mainHandler = new Handler(Looper.getMainLooper());

        mainHandler.post(new Runnable() {
            @Override
            public void run() {

                /* Actual Disconnect */
                gatt.disconnect();
            }
        });
    }

    /**
     * Unknown addresses are ignored; otherwise a code 5 command goes to the end of the queue,
     * behind the device's earlier commands.
     */
    public void disconnect(String address) {

        final GattConnection connection = gattConnections.get(address);

        // The disconnection is queued and run by QueueNext()
        if (connection != null) {
            BluetoothGatt gatt = connection.gatt;

            if ((bluetoothAdapter != null) && (gatt != null)) {
                enqueueCommand(null, gatt, 5);
                startQueue();
            }
        }
    }




    /**
     * Returns the adapter's result; bluetoothAdapter must have been set by initialize.
     */
    public boolean enableBluetooth(boolean enable) {

        return (enable) ? bluetoothAdapter.enable() : bluetoothAdapter.disable();
    }

    /**
     * "remote rssi" reads directly without the queue, and "Battery information" queues a code 2
     * read if that characteristic was stored at discovery. Other names do nothing, and an unknown
     * address still kicks the queue.
     */
    public void getCharacteristicInfo(String address, String characteristic) {
        final GattConnection connection = gattConnections.get(address);
        if (connection != null && connection.gatt != null) {

            if (characteristic.equals("remote rssi")) {
                connection.gatt.readRemoteRssi();
            } else if (characteristic.equals("Battery information")) {
                if (connection.characteristics.get(GattUuids.batteryInfoUuid) != null) {
                    enqueueCommand(connection.characteristics.get(GattUuids.batteryInfoUuid), connection.gatt, 2);
                    startQueue();
                }
            }
        } else {
            startQueue();
        }
    }


    public BluetoothGatt getUpdatingGatt() {
        return updatingGatt;
    }

    /**
     * Initializes a reference to the local Bluetooth adapter.
     *
     * @return Return true if the initialization is successful.
     */

    public boolean initialize(BleDeviceManager manager) {

        // Registers the receiver on every call. It returns false when no BluetoothManager or
        // adapter is available, in which case connect always fails.
        deviceManager = manager;

        IntentFilter bondFilter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        bondFilter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        registerReceiver(bondReceiver, bondFilter);

        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                return false;
            }
        }

        bluetoothAdapter = bluetoothManager.getAdapter();


        return (bluetoothAdapter != null);
    }

    public boolean isFirmwareUpdating() {
        return firmwareUpdating;
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * Empties the whole shared queue, dropping commands for every device. updatingGatt is set
     * whenever a connection exists, even if the OAD characteristics are missing. Returns the
     * loadFirmwareFile result, or false when no connection or characteristic is found.
     */
    public boolean prepareUpdateFirmware(String address, String firmwareVersion) {

        GattConnection connection = gattConnections.get(address);

        if (connection != null) {
            updatingGatt = connection.gatt;
            identifyCharacteristic = connection.characteristics.get(GattUuids.oadFfc1Uuid);
            blockCharacteristic = connection.characteristics.get(GattUuids.oadFfc2Uuid);

            commandQueue.clear();

            if (identifyCharacteristic != null && blockCharacteristic != null) {

                // Writes without response, so each block write does not wait for a device response
                // before the next 40 ms tick.
                blockCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

                String fwVersionA = "WISO_1_0_60a.bin";
                String fwVersionB = "WISO_1_0_60b.bin";

                // A device name containing "Safety" selects the other image pair.
                if (deviceManager.getDevice(address).deviceName != null && deviceManager.getDevice(address).deviceName.contains("Safety")) {
                    fwVersionA = "WISO_COMPANION_2016031500_61a.bin";
                    fwVersionB = "WISO_COMPANION_2016031500_61b.bin";
                }

                // A device running image A gets image B and vice versa
                return loadFirmwareFile(firmwareVersion.equals("A") ?
                        fwVersionB :
                        fwVersionA, true);
            }

        }

        return false;
    }


    /**
     * The key is the characteristic UUID string, so only characteristics stored at discovery can
     * be read. The queue is kicked even when nothing was added.
     */
    public void readCharacteristic(String address, String characteristic) {
        final GattConnection connection = gattConnections.get(address);
        if (connection != null) {
            if (connection.characteristics != null)
                if (connection.characteristics.get(characteristic) != null) {
                    enqueueCommand(connection.characteristics.get(characteristic), connection.gatt, 2);
                }
        }

        startQueue();
    }

    /**
     * If the firmware revision characteristic was not stored, a code 2 with a null characteristic
     * is queued; case 2 then makes no GATT call.
     */
    public void readFirmRevision(String address) {

        final GattConnection connection = gattConnections.get(address);
        if (connection != null) {
            enqueueCommand(connection.characteristics.get(GattUuids.firmwareRevisionUuid), connection.gatt, 2);
            startQueue();
        }
    }

    /**
     * Writes the same flag that pauses the queue and changes key handling, so it should mirror an
     * actual update.
     */
    public void setIsFirmwareUpdating(boolean value) {
        firmwareUpdating = value;
    }



    /**
     * Discovery is started on the main looper, and its result arrives in onServicesDiscovered.
     * During an update the device is disconnected instead.
     */
    public void startDiscoverService(final String address) {

        if (mainHandler == null)
            mainHandler = new Handler(Looper.getMainLooper());

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                final GattConnection connection = gattConnections.get(address);

                if (connection != null) {
                    if (!firmwareUpdating) {
                        connection.gatt.discoverServices();
                    } else {
                        connection.gatt.disconnect();
                    }
                }
            }
        });

    }


    /**
     * Sends the image header and starts writing the loaded image block by block.
     */
    public void startProgramming() {


        // Needs a successful prepareUpdateFirmware first, since identifyCharacteristic and
        // firmwareHeader come from it.
        firmwareUpdating = true;
        acquireWakeLock();

        // Only the first 8 of the 12 bytes are filled: major and minor as low then high byte, then
        // the 4 checksum bytes.
        byte[] params = new byte[12];

        params[0] = ByteUtil.loUint16(firmwareHeader.major);
        params[1] = ByteUtil.hiUint16(firmwareHeader.major);

        params[2] = ByteUtil.loUint16(firmwareHeader.minor);
        params[3] = ByteUtil.hiUint16(firmwareHeader.minor);

        int size = 4;
        System.arraycopy(firmwareHeader.checksum, 0, params, size, 4);

        identifyCharacteristic.setValue(params);
        writeCharacteristic(updatingGatt, identifyCharacteristic);

        // Reset before the timer starts so the first tick sends block 0 from position 0.
        progress.reset();


        programTimer = null;
        programTimer = new Timer();
        programTask = new ProgrammingTask(this);

        // The first run is immediate, then every 40 ms at a fixed rate.
        programTimer.scheduleAtFixedRate(programTask, 0, 40);


    }

    /**
     * Example: busy with 4 commands queued records pendingCount 4 and schedules a check 3 s later;
     * if still busy then, the flag is cleared and this runs again. During an update nothing is
     * scheduled, and the queue stays paused.
     */
    public void startQueue() {
        if (!busy && !firmwareUpdating) {
            QueueNext();
        } else {
            if (pendingCount == 0 || (pendingCount == commandQueue.size())) {
                pendingCount = commandQueue.size();
            }
            // this causes previous command to be released, because it has to set busy = false
            if (!firmwareUpdating) {
                startWaitThread(3000, pendingCount);
            }
        }
    }

    /**
     * The runnable acts only if busy is still set when it fires, so an operation that completed in
     * time is not disturbed.
     */
    public void startWaitThread(final int milSecondsForKill, final int lastTotalCommands) {

        if (waitHandler == null) {
            waitHandler = new Handler();
        }

        waitHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (busy) {
                    busy = false;

                    startQueue();
                }
            }
        }, milSecondsForKill);

    }

    // write the characteristic
    public synchronized boolean writeCharacteristic(BluetoothGatt mbgatt,
                                                    BluetoothGattCharacteristic characteristic) {

        // Used for the OAD header and blocks; returns false without changing busy when there is no
        // GATT object.
        if (mbgatt == null) return false;

        busy = true;

        return mbgatt.writeCharacteristic(characteristic);
    }

    /**
     * A null characteristic returns false without touching busy. Otherwise busy is set even if
     * setValue fails and no write is issued.
     */
    public boolean writeCharacteristic(BluetoothGatt gatt, BluetoothGattCharacteristic gattCharacteristic, byte value) {

        boolean Success = false;

        if (gattCharacteristic != null) {

            Success = gattCharacteristic.setValue(new byte[]{value});
            busy = true;

            if (Success) {
                Success = gatt.writeCharacteristic(gattCharacteristic);
            }
        }

        return Success;

    }


    /**
     * Queues a code 9 write of 0 to the battery characteristic. For an unknown address, a failure
     * UpdateMessage with the update-failure text is posted instead.
     */
    public void writeConnectionInterval(String address) {
        final GattConnection connection = gattConnections.get(address);
        if (connection != null) {
            BluetoothGattCharacteristic gattCharacteristic = connection.characteristics.get(GattUuids.batteryInfoUuid);
            if (gattCharacteristic != null && connection.gatt != null) {

                enqueueWrite(gattCharacteristic, connection.gatt, (byte) 0, 9);
                startQueue();
            }
        } else {

            final UpdateMessage message = new UpdateMessage("", -1, "-1", 2);

            message.description = getString(R.string.str_oad_update_fail);
            message.positiveButton = getString(R.string.str_ok);

            EventBus.getDefault().post(message);
        }

    }

    /**
     * Queues a code 6 write of 0xFF. If the named characteristic was not stored, a null
     * characteristic is queued, and case 6 fails three times and then disconnects the device.
     */
    public void writeEndToGatt(String address, String characteristicName) {
        final GattConnection connection = gattConnections.get(address);

        if (connection != null && connection.characteristics != null) {
            if (connection.characteristics.get(characteristicName) == null) {

                for (BluetoothGattCharacteristic characteristic : connection.characteristics.values()) {
                }
            }

            enqueueCommand(connection.characteristics.get(characteristicName), connection.gatt, 6);

            startQueue();
        } else {
            startQueue();
        }

    }



}
