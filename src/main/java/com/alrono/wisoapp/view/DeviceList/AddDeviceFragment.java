/*
 * Sets up an AddDeviceAdapter as the list adapter once the view is built. Each onResume checks for
 * Bluetooth LE support and starts a scan, and onPause stops it. Scan results are posted to the
 * main looper as AddDeviceTasks, so the adapter is changed only there. A click stops the scan and
 * stores the chosen device's name and address in a new Device, which becomes the manager's
 * temporary device. The next screen is then requested through an ADD_FRAGMENT event, not opened
 * here.
 */
package com.alrono.wisoapp.view.DeviceList;

import android.app.ListFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.androidquery.AQuery;
import com.alrono.cn.wiso.R;
import com.alrono.wisoapp.Util.events.AppEvent;
import com.alrono.wisoapp.Util.events.EventCommand;
import com.alrono.wisoapp.framework.AppServices;
import com.alrono.wisoapp.framework.database.Device;

import de.greenrobot.event.EventBus;

/**
 * First step of adding a device: scans for Bluetooth LE buttons while shown and lists each one
 * once. Choosing one makes it the new device and opens the personal profile.
 */
public class AddDeviceFragment extends ListFragment implements BluetoothAdapter.LeScanCallback {
    private AddDeviceAdapter adapter;
    private BluetoothAdapter bluetoothAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wiso_list, container, false);
        new AQuery(getActivity(), view).id(R.id.text_title).text(R.string.str_add_device);
        adapter = new AddDeviceAdapter(this, getActivity());
        setListAdapter(adapter);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        BluetoothManager manager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        // A missing BluetoothManager leaves the adapter null, and the check below treats that the
        // same as having no LE support.
        bluetoothAdapter = manager == null ? null : manager.getAdapter();
        // Without LE support only the error dialog is requested and no scan starts; onPause then
        // calls stopLeScan only when an adapter was found.
        if (!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) || bluetoothAdapter == null) {
            EventBus.getDefault().post(new AppEvent<>(EventCommand.DIALOG_NO_BLUETOOTH_FEATURE_ERROR));
            return;
        }
        // Requests the scanning dialog through the event bus before the scan starts.
        EventBus.getDefault().post(new AppEvent<>(EventCommand.DIALOG_SCAN_BLE_DEVICE));
        bluetoothAdapter.startLeScan(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (bluetoothAdapter != null) {
            bluetoothAdapter.stopLeScan(this);
        }
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // Each result gets a new Handler, and its task is queued on the main looper, so results
        // reach the adapter in the order they arrived.
        new Handler(Looper.getMainLooper()).post(new AddDeviceAdapter.AddDeviceTask(adapter, device));
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        BluetoothDevice chosen = (BluetoothDevice) adapter.getItem(position);
        // Stopping the scan first means no further results reach the adapter while the next screen
        // opens.
        bluetoothAdapter.stopLeScan(this);
        Device device = new Device();
        device.deviceName = chosen.getName();
        device.macAddress = chosen.getAddress();
        AppServices.getBleDeviceManager().setTmpNewDevice(device);
        // The fragment's simple class name serves as its tag.
        EventBus.getDefault().post(new AppEvent<>(EventCommand.ADD_FRAGMENT, new PersonalProfileFragment(),
                PersonalProfileFragment.class.getSimpleName()));
    }
}
