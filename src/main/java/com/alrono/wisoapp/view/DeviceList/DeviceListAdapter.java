/*
 * Renders DeviceListFragment's static mDevices list, where each entry is a map of string fields,
 * as rows with name, MAC, receiver counts, photo, signal bars and battery artwork. getView
 * inflates a row once, caches its child views in a DeviceListViewHolder, and then sets every icon,
 * visibility and alpha on each bind, so a reused row never keeps another device's look. The counts
 * and the connection state are parsed with Integer.valueOf, so those map values must be present
 * and numeric. The signal and battery strings go through setSignalIcons and setBatteryIcons, and
 * the connection state can then override both.
 */
package com.alrono.wisoapp.view.DeviceList;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.alrono.cn.wiso.R;
import com.alrono.wisoapp.Util.ImageUtils;

import java.util.Map;

class DeviceListAdapter extends BaseAdapter{

    /**
     * Used only to reach the activity's LayoutInflater when a new row is inflated.
     */
    final DeviceListFragment fragment;
    /**
     * The SMS background's padding as inflated, reapplied on every bind; these are shared by all
     * rows and overwritten each time bindItemViews runs.
     */
    private int paddingLeft, paddingTop, paddingBottom;

    public DeviceListAdapter(DeviceListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public int getCount() {
        // Reads the fragment's static list on every call, so the count follows whatever the
        // fragment last loaded, provided the fragment notified afterwards.
        return DeviceListFragment.mDevices.size();
    }

    @Override
    public Object getItem(int position) {
        return DeviceListFragment.mDevices.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Position doubles as the id, so ids are not stable when the list is rebuilt.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        DeviceListViewHolder holder;
        if (convertView == null) {
            // Inflated with a null parent, so layout_ attributes on the row's root are not applied
            // through a parent.
            convertView = this.fragment.getActivity().getLayoutInflater().inflate(R.layout.item_device_list, null);
            holder = new DeviceListViewHolder(fragment);
            bindItemViews(convertView, holder);
            convertView.setTag(holder);
        } else {
            holder = (DeviceListViewHolder) convertView.getTag();
        }

        // A new AQuery for each bind wraps this row, so aq.id(...) finds views inside this row
        // only.
        AQuery aq = new AQuery(convertView);
        // Each map must hold numeric sms_count, email_count, call_count and device_is_connected
        // strings, because Integer.valueOf throws NumberFormatException on null or non-numeric
        // text.
        Map<String, String> device = DeviceListFragment.mDevices.get(position);

        holder.nameView.setText(device.get("device_name"));
        // The view named for the serial number is filled from the device_mac entry, not from
        // device_serial_number.
        holder.serialNumberView.setText(device.get("device_mac"));

        //sms count
        if(Integer.valueOf(device.get("sms_count")) == 0)
            aq.id(R.id.img_icon_sms).image(R.drawable.img_list_device_sms_icon_disable);
        else
            aq.id(R.id.img_icon_sms).image(R.drawable.img_list_device_sms_icon);
        // The count is shown as stored; the SMS icon above is the disabled one only when the
        // parsed count is exactly 0, and the email icon works the same way.
        holder.smsCountView.setText(device.get("sms_count"));

        //email count
        if(Integer.valueOf(device.get("email_count")) == 0)
            aq.id(R.id.img_icon_email).image(R.drawable.img_list_device_email_icon_disable);
        else
            aq.id(R.id.img_icon_email).image(R.drawable.img_list_device_email_icon);
        holder.emailCountView.setText(device.get("email_count"));

        //call
        if(Integer.valueOf(device.get("call_count")) > 0)
            aq.id(R.id.img_icon_call).image(R.drawable.img_list_device_call_icon);
        else
            aq.id(R.id.img_icon_call).image(R.drawable.img_list_device_call_icon_disable);

        // A missing signal, as before the first signal event, is drawn as 0, which is the lowest
        // band.
        if(device.get("device_signal") != null){
            setSignalIcons(holder, device.get("device_signal"));
        } else {
            setSignalIcons(holder, "0");
        }

        //device photo
        String devicePhotoPath = device.get("photo_path");
        // A non-empty path shows the loaded snapshot and hides the default image, and otherwise
        // the reverse, so both visibilities are always set.
        if(devicePhotoPath != null && devicePhotoPath.length()>0) {
            aq.id(R.id.img_device_photo).image(ImageUtils.loadSnapshot(devicePhotoPath)).visibility(View.VISIBLE);
            aq.id(R.id.img_device_photo_default).visibility(View.INVISIBLE);
        }else{
            aq.id(R.id.img_device_photo).visibility(View.INVISIBLE);
            aq.id(R.id.img_device_photo_default).visibility(View.VISIBLE);
        }

        // This value comes from the device's defaultSmsType, set in
        // DeviceListFragment.getAllDevices: 2 fades the row, 0 keeps it opaque with unknown
        // battery, and any other value uses the stored battery level.
        int isDeviceConnected = Integer.valueOf(device.get("device_is_connected"));

        // Each branch sets alpha explicitly because convertView may be a reused row still faded to
        // 0.5.
        if(isDeviceConnected == 2){
            // Faded item with unknown battery and lowest signal
            convertView.setAlpha(0.5f);
            setBatteryIcons(holder, "0");
            // Replaces the signal bars drawn earlier in this bind, so a state-2 row always shows
            // the lowest band whatever device_signal holds.
            setSignalIcons(holder, "0");
        }
        else if (isDeviceConnected == 0){
            // Normal item with unknown battery
            convertView.setAlpha(1.0f);
            setBatteryIcons(holder, "0");
        }
        else{
            // Normal item with the stored battery value
            convertView.setAlpha(1.0f);
            // For example "80" goes to the low_battery artwork, because setBatteryIcons treats
            // only values above 110 as normal.
            setBatteryIcons(holder, device.get("device_battery"));
        }

        // Restores the padding captured when the row was inflated, with the right side forced to
        // 0; it runs after setBatteryIcons because setBackgroundResource can replace a view's
        // padding with the new drawable's padding.
        holder.smsBackground.setPadding(paddingLeft, paddingTop, 0, paddingBottom);

        return convertView;
    }

    /**
     * Looks up each child view once per inflated row and fills the holder, so later binds only set
     * content.
     */
    private void bindItemViews(View view, DeviceListViewHolder holder){
        holder.nameView = (TextView)view.findViewById(R.id.text_device_name);
        holder.serialNumberView = (TextView)view.findViewById(R.id.text_device_serial_number);
        holder.smsCountView = (TextView)view.findViewById(R.id.btn_sms);
        holder.emailCountView = (TextView)view.findViewById(R.id.btn_email);

        holder.emailIcon = (ImageView)view.findViewById(R.id.img_icon_email);
        holder.smsIcon = (ImageView)view.findViewById(R.id.img_icon_sms);
        holder.callIcon = (ImageView)view.findViewById(R.id.img_icon_call);
        holder.photoView = (ImageView)view.findViewById(R.id.img_device_photo);
        holder.batteryIcon = (ImageView)view.findViewById(R.id.img_battery);
        holder.backgroundView = (ImageView)view.findViewById(R.id.image_item_background);

        holder.smsBackground = (LinearLayout)view.findViewById(R.id.layout_sms_background);
        holder.emailBackground = (LinearLayout)view.findViewById(R.id.layout_email_background);
        holder.callBackground = (RelativeLayout)view.findViewById(R.id.layout_call_background);

        // Captured here, before setBatteryIcons has swapped any background; every row uses the
        // same layout, so each new row writes the same values.
        paddingLeft = holder.smsBackground.getPaddingLeft();
        paddingTop = holder.smsBackground.getPaddingTop();
        paddingBottom = holder.smsBackground.getPaddingBottom();

        holder.signalIcon = (ImageView)view.findViewById(R.id.img_signal);
        holder.signal20 = (ImageView)view.findViewById(R.id.img_signal_20);
        holder.signal40 = (ImageView)view.findViewById(R.id.img_signal_40);
        holder.signal60 = (ImageView)view.findViewById(R.id.img_signal_60);
        holder.signal80 = (ImageView)view.findViewById(R.id.img_signal_80);
        holder.signal100 = (ImageView)view.findViewById(R.id.img_signal_100);
    }

    /**
     * Maps a 0 to 100 value onto five bars in 20-point bands: below 20 lights none and uses the
     * low-connection icon, each higher band lights one more bar, and 100 or more lights all five.
     * For example "55" lights signal20 and signal40 only. A negative value fails every range test
     * and also lands in the last branch.
     */
    private void setSignalIcons(DeviceListViewHolder holder, String value){
        int signalValue = Integer.valueOf(value);
        if(signalValue >= 0 && signalValue < 20){
            holder.signalIcon.setImageResource(R.drawable.img_list_device_signal_icon__connection_low);
            holder.signal20.setImageResource(R.drawable.img_list_device_signal_bg);
            holder.signal40.setImageResource(R.drawable.img_list_device_signal_bg);
            holder.signal60.setImageResource(R.drawable.img_list_device_signal_bg);
            holder.signal80.setImageResource(R.drawable.img_list_device_signal_bg);
            holder.signal100.setImageResource(R.drawable.img_list_device_signal_bg);
        } else if(signalValue >= 20 && signalValue < 40){
            holder.signalIcon.setImageResource(R.drawable.img_list_device_signal_icon);
            holder.signal20.setImageResource(R.drawable.img_list_device_signal);
            holder.signal40.setImageResource(R.drawable.img_list_device_signal_bg);
            holder.signal60.setImageResource(R.drawable.img_list_device_signal_bg);
            holder.signal80.setImageResource(R.drawable.img_list_device_signal_bg);
            holder.signal100.setImageResource(R.drawable.img_list_device_signal_bg);
        } else if(signalValue >= 40 && signalValue < 60){
            holder.signalIcon.setImageResource(R.drawable.img_list_device_signal_icon);
            holder.signal20.setImageResource(R.drawable.img_list_device_signal);
            holder.signal40.setImageResource(R.drawable.img_list_device_signal);
            holder.signal60.setImageResource(R.drawable.img_list_device_signal_bg);
            holder.signal80.setImageResource(R.drawable.img_list_device_signal_bg);
            holder.signal100.setImageResource(R.drawable.img_list_device_signal_bg);
        } else if(signalValue >= 60 && signalValue < 80){
            holder.signalIcon.setImageResource(R.drawable.img_list_device_signal_icon);
            holder.signal20.setImageResource(R.drawable.img_list_device_signal);
            holder.signal40.setImageResource(R.drawable.img_list_device_signal);
            holder.signal60.setImageResource(R.drawable.img_list_device_signal);
            holder.signal80.setImageResource(R.drawable.img_list_device_signal_bg);
            holder.signal100.setImageResource(R.drawable.img_list_device_signal_bg);
        } else if(signalValue >= 80 && signalValue < 100){
            holder.signalIcon.setImageResource(R.drawable.img_list_device_signal_icon);
            holder.signal20.setImageResource(R.drawable.img_list_device_signal);
            holder.signal40.setImageResource(R.drawable.img_list_device_signal);
            holder.signal60.setImageResource(R.drawable.img_list_device_signal);
            holder.signal80.setImageResource(R.drawable.img_list_device_signal);
            holder.signal100.setImageResource(R.drawable.img_list_device_signal_bg);
        } else {
            holder.signalIcon.setImageResource(R.drawable.img_list_device_signal_icon);
            holder.signal20.setImageResource(R.drawable.img_list_device_signal);
            holder.signal40.setImageResource(R.drawable.img_list_device_signal);
            holder.signal60.setImageResource(R.drawable.img_list_device_signal);
            holder.signal80.setImageResource(R.drawable.img_list_device_signal);
            holder.signal100.setImageResource(R.drawable.img_list_device_signal);
        }
    }

    /**
     * Chooses the battery icon and the item, SMS, email and call backgrounds together, and every
     * branch sets all five views so a reused row is fully reset. 0 means unknown, above 110 gets
     * the normal artwork, and anything else, including 1 to 110 and negative values, gets the
     * low_battery set. For example "115" gives normal and "100" gives low battery.
     */
    private void setBatteryIcons(DeviceListViewHolder holder, String deviceBattery){
        int battery = Integer.valueOf(deviceBattery);
        if(battery == 0) {
            // An unknown level shows the normal artwork, which a recycled row may have lost.
            holder.batteryIcon.setImageResource(R.drawable.img_list_device_battery_unknown_icon);
            holder.backgroundView.setImageResource(R.drawable.img_list_device_bg);
            holder.smsBackground.setBackgroundResource(R.drawable.img_list_device_sms);
            holder.emailBackground.setBackgroundResource(R.drawable.img_list_device_email);
            holder.callBackground.setBackgroundResource(R.drawable.img_list_device_call);
        }
        else if(battery > 110) {
            holder.batteryIcon.setImageResource(R.drawable.img_list_device_battery_icon);
            holder.backgroundView.setImageResource(R.drawable.img_list_device_bg);
            holder.smsBackground.setBackgroundResource(R.drawable.img_list_device_sms);
            holder.emailBackground.setBackgroundResource(R.drawable.img_list_device_email);
            holder.callBackground.setBackgroundResource(R.drawable.img_list_device_call);
        }else {
            holder.batteryIcon.setImageResource(R.drawable.img_list_device_low_battery_icon);
            holder.backgroundView.setImageResource(R.drawable.img_list_device_bg_battery_low);
            holder.smsBackground.setBackgroundResource(R.drawable.img_list_device_sms_low_battery);
            holder.emailBackground.setBackgroundResource(R.drawable.img_list_device_email_low_battery);
            holder.callBackground.setBackgroundResource(R.drawable.img_list_device_call_low_battery);
        }
    }

}
