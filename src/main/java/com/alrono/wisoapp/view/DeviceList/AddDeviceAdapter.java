/*
 * Holds a list of BluetoothDevice objects for a ListView and renders each row with the full
 * address and with the name plus the end of the address. addDevice and AddDeviceTask both add a
 * device only if the list does not already contain it, then notify the ListView. addDevice posts
 * that step to the main looper, while AddDeviceTask runs it on whatever thread executes it.
 * getView keeps each row's two TextViews in an AddDeviceViewHolder stored as the view tag, so
 * reused rows skip the lookups.
 */
package com.alrono.wisoapp.view.DeviceList;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alrono.cn.wiso.R;

import java.util.ArrayList;
import java.util.List;

class AddDeviceAdapter extends BaseAdapter {

    final AddDeviceFragment fragment;
    /**
     * Package-visible so AddDeviceTask can read and change it directly; contains() relies on
     * BluetoothDevice.equals, which compares addresses.
     */
    List<BluetoothDevice> devices;
    private Activity activity;

    AddDeviceAdapter(AddDeviceFragment fragment, Activity activity) {
        this.devices = new ArrayList<BluetoothDevice>();
        this.fragment = fragment;
        this.activity = activity;
    }

    /**
     * Posts to the main looper so the list change and notifyDataSetChanged run on the UI thread,
     * whatever thread calls this. A device already in the list is not added again.
     */
    public void addDevice(final BluetoothDevice device) {

        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!devices.contains(device)) {
                    devices.add(device);
                    notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Empties the list without calling notifyDataSetChanged, so the caller has to notify for the
     * ListView to redraw.
     */
    public void clear(){
        devices.clear();
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    public List<BluetoothDevice> getDevices() {
        return devices;
    }

    @Override
    public Object getItem(int i) {
        return devices.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        AddDeviceViewHolder holder;
        // A null view means there is no row to reuse, so one is inflated and its holder is
        // attached as the tag; a reused row gets its holder back from the tag.
        if (view == null) {
            view = activity.getLayoutInflater().inflate(R.layout.item_add_device, viewGroup, false);
            holder = new AddDeviceViewHolder (fragment,
                    (TextView) view.findViewById(R.id.text_device_name),
                    (TextView) view.findViewById(R.id.text_device_address));
            view.setTag(holder);
        } else {
            holder = (AddDeviceViewHolder) view.getTag();
        }

        BluetoothDevice device = devices.get(i);

        // Last part of the MAC address, starting at index 12
        String deviceShortAddress = device.getAddress().substring(12, device.getAddress().length());

        holder.addressView.setText(device.getAddress());
        // getName() can return null, and string concatenation turns that into the text "null".
        holder.nameView.setText(device.getName()+" ("+deviceShortAddress+")");

        return view;
    }

    /**
     * Runnable with the same duplicate-checked add as addDevice, but it does not post itself, so
     * the caller decides which thread runs it.
     */
    static class AddDeviceTask implements Runnable {
        final AddDeviceAdapter adapter;
        final BluetoothDevice device;

        AddDeviceTask(AddDeviceAdapter adapter, BluetoothDevice device) {
            this.adapter = adapter;
            this.device = device;
        }

        @Override
        public void run() {
            if (!adapter.devices.contains(device)) {
                adapter.devices.add(device);
                adapter.notifyDataSetChanged();
            }
        }
    }
}
