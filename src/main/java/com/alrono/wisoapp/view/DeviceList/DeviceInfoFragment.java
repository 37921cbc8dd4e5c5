/*
 * Shows the detail screen for one device, chosen by the MAC address in the fragment arguments: its
 * name, serial number, registration date, photo, battery and signal icons, and up to three
 * receivers in each of the SMS, email and call groups. Each onResume reloads the device from the
 * BLE device manager, sorts its receivers by type into receiversByType, and rebinds the views.
 * Live battery and signal values arrive as EventBus AppEvents, filtered by MAC; one battery read
 * is scheduled three seconds after the view is built. The header button opens the edit screen once
 * GET_ACCOUNTS is granted, and a request counter kept in shared preferences picks a retry or a
 * settings dialog when it is denied. Remove asks for confirmation, deletes the device and posts
 * navigation and data-change events.
 */
package com.alrono.wisoapp.view.DeviceList;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.alrono.cn.wiso.R;
import com.alrono.wisoapp.Util.DateKeyUtils;
import com.alrono.wisoapp.Util.ImageUtils;
import com.alrono.wisoapp.Util.events.AppEvent;
import com.alrono.wisoapp.Util.events.EventCommand;
import com.alrono.wisoapp.Util.events.PermissionResultEvent;
import com.alrono.wisoapp.framework.AppServices;
import com.alrono.wisoapp.framework.database.Device;
import com.alrono.wisoapp.framework.database.Receiver;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registers with the default EventBus in onCreate and unregisters in onDestroy, so event handlers
 * run only between those two calls.
 */
public class DeviceInfoFragment extends Fragment {

    /**
     * Read by the AppEvent filter and by the nested listeners; it is taken from the
     * "device_mac_address" argument in onCreate.
     */
    String deviceMac;
    private AlertDialog dialog;
    private Device device;
    /**
     * In-memory copy of "account_permission_count" from the "wiso" preferences, loaded in
     * onCreateView and written back on each request; the permission handler compares it with 2.
     */
    private int accountPermissionCount;
    private SharedPreferences prefs;
    private String deviceName;
    private AQuery query;
    private LinearLayout smsGroup;
    private LinearLayout emailGroup;
    private LinearLayout callGroup;
    /**
     * Key 0 feeds smsGroup, 1 emailGroup and 2 callGroup; getData fills it and onResume clears it
     * first.
     */
    private Map<Integer, List<Receiver>> receiversByType = new HashMap<Integer, List<Receiver>>();

    /**
     * The Handler is created on the thread that calls this (onCreateView, the main thread), so
     * BatteryReadTask runs there 3000 ms later.
     */
    private void scheduleBatteryRead() {
        new Handler().postDelayed(new BatteryReadTask(this), 3000);
    }

    /**
     * Binds up to three fixed rows in a group layout: extra rows are hidden and only the final
     * used row gets its group divider.
     */
    private void bindReceivers(LinearLayout groupLayout, List<Receiver> receivers) {

        RelativeLayout receiver1Layout = (RelativeLayout) groupLayout.findViewById(R.id.layout_receiver_01);
        RelativeLayout receiver2Layout = (RelativeLayout) groupLayout.findViewById(R.id.layout_receiver_02);
        RelativeLayout receiver3Layout = (RelativeLayout) groupLayout.findViewById(R.id.layout_receiver_03);

        // Sizes other than 1, 2 or 3 match no case and leave all three rows as they were;
        // bindActionGroups only passes lists with at least one entry.
        switch (receivers.size()) {
            case 1:
                receiver2Layout.setVisibility(View.GONE);
                receiver3Layout.setVisibility(View.GONE);
                // For one receiver, row 1 is also the last row, so it gets isLast true and shows
                // the divider.
                bindReceiverRow(receiver1Layout, receivers.get(0), true);
                receiver1Layout.setVisibility(View.VISIBLE);
                break;
            case 2:
                receiver3Layout.setVisibility(View.GONE);
                bindReceiverRow(receiver1Layout, receivers.get(0), false);
                receiver1Layout.setVisibility(View.VISIBLE);
                bindReceiverRow(receiver2Layout, receivers.get(1), true);
                receiver2Layout.setVisibility(View.VISIBLE);
                break;
            case 3:
                bindReceiverRow(receiver1Layout, receivers.get(0), false);
                receiver1Layout.setVisibility(View.VISIBLE);
                bindReceiverRow(receiver2Layout, receivers.get(1), false);
                receiver2Layout.setVisibility(View.VISIBLE);
                bindReceiverRow(receiver3Layout, receivers.get(2), true);
                receiver3Layout.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Fills one receiver row with the name, the address and the contact photo, and hides the parts
     * of the row this screen does not use.
     */
    private void bindReceiverRow(RelativeLayout receiverLayout, Receiver receiver, boolean isLast) {

        TextView actionNameTv = (TextView) receiverLayout.findViewById(R.id.text_action_name);
        TextView actionInfoTv = (TextView) receiverLayout.findViewById(R.id.text_device_action_info);

        // This is the same view as actionInfoTv; it is made visible while the text_action_info
        // view is hidden, so the address shows in place of that text.
        View actionInfoLayout = receiverLayout.findViewById(R.id.text_device_action_info);
        actionInfoLayout.setVisibility(View.VISIBLE);
        View nullInfoLayout = receiverLayout.findViewById(R.id.text_action_info);
        nullInfoLayout.setVisibility(View.GONE);

        // The light divider and result-count group are hidden in every row this method binds.
        receiverLayout.findViewById(R.id.img_light_divider).setVisibility(View.GONE);
        receiverLayout.findViewById(R.id.group_result_count).setVisibility(View.GONE);

        // Only the last visible row of a group draws line_group_divider, so each group ends with
        // one divider under its final row.
        if (isLast) {
            receiverLayout.findViewById(R.id.line_group_divider).setVisibility(View.VISIBLE);
        } else {
            receiverLayout.findViewById(R.id.line_group_divider).setVisibility(View.GONE);
        }

        ImageView contactIcon = (ImageView) receiverLayout.findViewById(R.id.img_action_photo);

        actionNameTv.setText(receiver.name);
        actionNameTv.setTextColor(getActivity().getResources().getColor(R.color.common_text_gray));
        actionInfoTv.setText(receiver.address);

        // Falls back to the default contact drawable when loadContactPhoto returns null.
        setContactPhoto(receiver.contactId, contactIcon);
    }

    /**
     * Creates the list for a type the first time that type is seen, then appends; receivers keep
     * the order in which the device returns them.
     */
    private void addReceiver(Receiver item, int type) {
        List<Receiver> receivers = receiversByType.get(type);
        if (receivers == null) {
            receivers = new ArrayList<Receiver>();
            receiversByType.put(type, receivers);
        }
        receivers.add(item);
    }

    /**
     * Maps a numeric signal string to a header icon and five bars, filling one more bar for each
     * step of 20.
     */
    private void updateSignal(String sendRssi) {

        // Integer.valueOf throws NumberFormatException if the string is not a whole number.
        int rssi = Integer.valueOf(sendRssi);

        // Example: 45 falls in 40 to 59, so the 20 and 40 bars are filled and the rest show the
        // background. Only this lowest band uses the low-connection header icon.
        if(rssi >= 0 && rssi < 20){
            query.id(R.id.img_signal).image(R.drawable.img_list_device_signal_icon__connection_low);

            query.id(R.id.img_signal_20).image(R.drawable.img_list_device_signal_bg);
            query.id(R.id.img_signal_40).image(R.drawable.img_list_device_signal_bg);
            query.id(R.id.img_signal_60).image(R.drawable.img_list_device_signal_bg);
            query.id(R.id.img_signal_80).image(R.drawable.img_list_device_signal_bg);
            query.id(R.id.img_signal_100).image(R.drawable.img_list_device_signal_bg);

        }else if(rssi >= 20 && rssi < 40){
            query.id(R.id.img_signal).image(R.drawable.img_list_device_signal_icon);

            query.id(R.id.img_signal_20).image(R.drawable.img_list_device_signal);
            query.id(R.id.img_signal_40).image(R.drawable.img_list_device_signal_bg);
            query.id(R.id.img_signal_60).image(R.drawable.img_list_device_signal_bg);
            query.id(R.id.img_signal_80).image(R.drawable.img_list_device_signal_bg);
            query.id(R.id.img_signal_100).image(R.drawable.img_list_device_signal_bg);

        }else if(rssi >= 40 && rssi < 60){
            query.id(R.id.img_signal).image(R.drawable.img_list_device_signal_icon);

            query.id(R.id.img_signal_20).image(R.drawable.img_list_device_signal);
            query.id(R.id.img_signal_40).image(R.drawable.img_list_device_signal);
            query.id(R.id.img_signal_60).image(R.drawable.img_list_device_signal_bg);
            query.id(R.id.img_signal_80).image(R.drawable.img_list_device_signal_bg);
            query.id(R.id.img_signal_100).image(R.drawable.img_list_device_signal_bg);

        }else if(rssi >= 60 && rssi < 80){
            query.id(R.id.img_signal).image(R.drawable.img_list_device_signal_icon);

            query.id(R.id.img_signal_20).image(R.drawable.img_list_device_signal);
            query.id(R.id.img_signal_40).image(R.drawable.img_list_device_signal);
            query.id(R.id.img_signal_60).image(R.drawable.img_list_device_signal);
            query.id(R.id.img_signal_80).image(R.drawable.img_list_device_signal_bg);
            query.id(R.id.img_signal_100).image(R.drawable.img_list_device_signal_bg);

        }else if(rssi >= 80 && rssi < 100){
            query.id(R.id.img_signal).image(R.drawable.img_list_device_signal_icon);

            query.id(R.id.img_signal_20).image(R.drawable.img_list_device_signal);
            query.id(R.id.img_signal_40).image(R.drawable.img_list_device_signal);
            query.id(R.id.img_signal_60).image(R.drawable.img_list_device_signal);
            query.id(R.id.img_signal_80).image(R.drawable.img_list_device_signal);
            query.id(R.id.img_signal_100).image(R.drawable.img_list_device_signal_bg);

        }else{
            // Reached for 100 and above and also for any negative value, which fills all five
            // bars.
            query.id(R.id.img_signal).image(R.drawable.img_list_device_signal_icon);

            query.id(R.id.img_signal_20).image(R.drawable.img_list_device_signal);
            query.id(R.id.img_signal_40).image(R.drawable.img_list_device_signal);
            query.id(R.id.img_signal_60).image(R.drawable.img_list_device_signal);
            query.id(R.id.img_signal_80).image(R.drawable.img_list_device_signal);
            query.id(R.id.img_signal_100).image(R.drawable.img_list_device_signal);
        }


    }

    /**
     * Loads the contact photo synchronously on the calling thread before setting it.
     */
    private void setContactPhoto(String contactId, ImageView contactIcon) {
        Bitmap photo = loadContactPhoto(contactId);
        if (photo != null) {
            contactIcon.setImageBitmap(photo);
        } else {
            contactIcon.setImageResource(R.drawable.img_common_contact_photo_default);
        }

    }

    /**
     * isFirstTime chooses both the positive label (retry or settings) and what
     * PermissionDialogListener does when that button is pressed.
     */
    private void showPermissionDialog(final boolean isFirstTime) {
        if (getActivity() != null) {
            AlertDialog.Builder builder;
            // Dismisses any earlier dialog from this fragment, so repeated denials never stack
            // several dialogs.
            if (dialog != null) dialog.dismiss();
            builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getActivity().getResources().getString(R.string.str_permission_account))
                    .setPositiveButton(isFirstTime ? getActivity().getResources().getString(R.string.str_permission_retry) : getActivity().getResources().getString(R.string.str_permission_setting), new PermissionDialogListener(this, isFirstTime))
                    .setNegativeButton(getActivity().getResources().getString(R.string.str_cancel), null);
            dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Writes name, serial number, formatted registration date and photo into the device-info
     * views; device must have been set by getData first.
     */
    private void bindDeviceInfo() {

        StringBuilder strRegisterDate;
        String strToyName;
        final String strSerialNumber;
        final String strRegDate;
        String strPhotoPath;

        // The registration date is parsed by DateKeyUtils into a Calendar that supplies the year,
        // month and day below.
        Calendar calendar = DateKeyUtils.parseShort(device.registerDate);

        strRegisterDate = new StringBuilder();
        // Calendar.MONTH is zero-based, hence the +1: month index 2 prints as 3. None of the parts
        // are zero-padded.
        strRegisterDate.append(getActivity().getResources().getString(R.string.str_register_date) +" - ")
                .append(calendar.get(Calendar.YEAR)+"/")
                .append((calendar.get(Calendar.MONTH) + 1)+"/")
                .append(calendar.get(Calendar.DAY_OF_MONTH));

        strToyName = device.deviceName;
        strSerialNumber = device.serialNumber;
        strRegDate = strRegisterDate.toString();
        strPhotoPath = device.photoPath;

        query.id(R.id.text_device_name).text(strToyName);
        query.id(R.id.text_device_serial_number).text(strSerialNumber);
        query.id(R.id.text_device_register_date).text(strRegDate);
        // A null or empty path hides the photo view with INVISIBLE, which keeps its space in the
        // layout, and shows the default image in its place.
        if ((strPhotoPath == null) || (strPhotoPath.length() == 0)) {
            query.id(R.id.img_device_photo).visibility(View.INVISIBLE);
            query.id(R.id.img_device_photo_default).visibility(View.VISIBLE);
        } else {
            query.id(R.id.img_device_photo).image(ImageUtils.loadSnapshot(strPhotoPath)).visibility(View.VISIBLE);
            query.id(R.id.img_device_photo_default).visibility(View.INVISIBLE);
        }
    }

    /**
     * Takes the battery value as a string and parses it with Integer.valueOf, so non-numeric input
     * throws.
     */
    private void updateBattery(String batteryInfo) {

        // The device list's rule: 0 is unknown, 1 to 110 low and above 110 normal.
        int battery = Integer.valueOf(batteryInfo);
        if(battery == 0){
            query.id(R.id.img_battery).image(R.drawable.img_list_device_battery_unknown_icon);
        }else if(battery <= 110){
            query.id(R.id.img_battery).image(R.drawable.img_list_device_low_battery_icon);
        }else{
            query.id(R.id.img_battery).image(R.drawable.img_list_device_battery_icon);
        }
    }

    /**
     * Returns null when no stream opens. On API 23 and later it also returns null unless
     * READ_CONTACTS is granted. contactId must parse as a long.
     */
    private Bitmap loadContactPhoto(String contactId) {

        Bitmap photo = null;
        InputStream is = null;
        // Below API 23 no runtime check is made because permissions are granted at install time.
        if (Build.VERSION.SDK_INT >= 23) {
            if (getActivity().checkSelfPermission(Manifest.permission.READ_CONTACTS)
                    == PackageManager.PERMISSION_GRANTED) {
                Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.valueOf(contactId));
                is = ContactsContract.Contacts.openContactPhotoInputStream(getActivity().getContentResolver(), contactUri);
            } else {
                is = null;
            }
        } else {
            Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.valueOf(contactId));
            is = ContactsContract.Contacts.openContactPhotoInputStream(getActivity().getContentResolver(), contactUri);
        }
        // BitmapFactory.decodeStream yields null for data it cannot decode, so photo can stay null
        // even when a stream opened. A failure to close is only printed, and the decoded bitmap is
        // still returned.
        if (is != null) {
            photo = BitmapFactory.decodeStream(is);
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return photo;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy; both handlers below are subscribers through
        // EventBus's onEventMainThread naming, so they run on the main thread.
        EventBus.getDefault().register(this);
        deviceName = getArguments().getString("device_name");

        deviceMac = getArguments().getString("device_mac_address");
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_device_info, container, false);
        query = new AQuery(getActivity(), rootView);

        smsGroup = (LinearLayout) rootView.findViewById(R.id.layout_action_sms_group);
        emailGroup = (LinearLayout) rootView.findViewById(R.id.layout_action_email_group);
        callGroup = (LinearLayout) rootView.findViewById(R.id.layout_action_call_group);

        query.id(R.id.btn_remove).clicked(new RemoveClickListener(this));

        // One battery read is scheduled each time the view is created; the reply arrives later as
        // an UPDATE_DEVICE_INFO_BATTERY event.
        scheduleBatteryRead();

        // prefs is first set here, so requestAccountPermission relies on the view having been
        // created before it runs.
        prefs = getActivity().getApplicationContext().getSharedPreferences("wiso", Context.MODE_PRIVATE);
        accountPermissionCount = prefs.getInt("account_permission_count", 0);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Handles permission results whose request code is 103, the code requestAccountPermission
     * uses; other codes are ignored.
     */
    public void onEventMainThread(PermissionResultEvent event) {

        if (event.requestCode == 103) { // Account permission

            if (event.grantResults.length > 0 && event.grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openEditDevice();
            } else {
                // The counter has already been increased by the request. The first denial (count
                // 1) offers a retry, and from the second (count 2) on, the dialog offers the app
                // settings screen instead.
                if (accountPermissionCount < 2) {
                    showPermissionDialog(true);
                } else {
                    showPermissionDialog(false);
                }
            }
        }
    }

    /**
     * The event's command decides whether the battery or the signal view is updated; other
     * commands are ignored.
     */
    public void onEventMainThread(AppEvent event) {
        // Only this screen's own device; the device list asks every device.
        if (!deviceMac.equals(event.deviceMac)) {
            return;
        }
        if (event.command.equals(EventCommand.UPDATE_DEVICE_INFO_BATTERY)) {
            // The battery number is turned into a string only to be parsed back by updateBattery.
            updateBattery(String.valueOf(event.deviceBattery));
        } else if (event.command.equals(EventCommand.UPDATE_DEVICE_INFO_SIGNAL)) {
            updateSignal(event.deviceSignal);
        }
    }

    /**
     * Request account permission.
     */
    final void requestAccountPermission() {
        // Below API 23 nothing is requested and the counter does not change.
        try {
            if (Build.VERSION.SDK_INT >= 23) {
                getActivity().requestPermissions(new String[]{Manifest.permission.GET_ACCOUNTS}, 103);
                // The counter is raised right after the request call, before the result comes
                // back, so the result handler sees the count that includes this attempt.
                accountPermissionCount++;
                // commit writes synchronously, so the count survives the fragment being recreated
                // before the result arrives.
                prefs.edit().putInt("account_permission_count", accountPermissionCount).commit();
            }
        } catch (SecurityException se) {
            se.printStackTrace();
        }
    }

    /**
     * Open the edit device screen.
     */
    final void openEditDevice() {
        Bundle data = new Bundle();
        // The edit screen receives edit type 2 together with the name and MAC taken from this
        // fragment's arguments.
        data.putInt("edit_type", 2);
        data.putString("device_name", deviceName);
        data.putString("device_mac_address", deviceMac);

        Intent intent = new Intent();
        intent.putExtras(data);

        intent.setClass(getActivity(), EditDeviceActivity.class);
        startActivity(intent, null);
        // Passing 0 for both animations switches off the transition between the two screens.
        getActivity().overridePendingTransition(0, 0);
    }

    /**
     * Loads the device for the argument MAC and buckets its receivers by type; returns false,
     * leaving the views unbound, when the manager has no such device.
     */
    protected boolean getData() {
        device = AppServices.getBleDeviceManager().getDevice(getArguments().getString("device_mac_address"));
        if (device == null) {
            return false;
        }

        List<Receiver> receivers = device.getReceivers();
        for (Receiver r : receivers) {
            // Only types 0, 1 and 2 are kept; any other type is skipped. receiversByType must be
            // empty before this loop, or entries from an earlier resume would be added again.
            switch (r.type) {
                case 0:
                    addReceiver(r, 0);
                    break;
                case 1:
                    addReceiver(r, 1);
                    break;
                case 2:
                    addReceiver(r, 2);
                    break;
            }
        }
        return true;
    }

    /**
     * Shows each group only when its type has receivers, sets the email and call titles, and shows
     * text_no_data when all three are hidden.
     */
    private void bindActionGroups() {
        List<Receiver> list;
        list = receiversByType.get(0);
        if (list == null || list.size() == 0) {
            smsGroup.setVisibility(View.GONE);
        } else {
            smsGroup.setVisibility(View.VISIBLE);
            bindReceivers(smsGroup, list);
        }

        list = receiversByType.get(1);
        if (list == null || list.size() == 0) {
            emailGroup.setVisibility(View.GONE);
        } else {
            ((TextView) emailGroup.findViewById(R.id.text_action_title)).setText(R.string.str_email);
            emailGroup.setVisibility(View.VISIBLE);
            bindReceivers(emailGroup, list);
        }

        list = receiversByType.get(2);
        if (list == null || list.size() == 0) {
            callGroup.setVisibility(View.GONE);
        } else {
            ((TextView) callGroup.findViewById(R.id.text_action_title)).setText(R.string.str_call);
            bindReceivers(callGroup, list);
            callGroup.setVisibility(View.VISIBLE);
        }
        // Reads the visibility set just above, so text_no_data appears only when every group is
        // GONE.
        if (smsGroup.getVisibility() == View.GONE && emailGroup.getVisibility() == View.GONE && callGroup.getVisibility() == View.GONE) {
            query.id(R.id.text_no_data).visibility(View.VISIBLE);
        } else {
            query.id(R.id.text_no_data).visibility(View.GONE);
        }
    }

    /**
     * The Done button gets the settings drawable and opens the edit flow through
     * DoneClickListener.
     */
    private void bindHeader() {
        query.id(R.id.txt_title_bat_title).text(device.deviceName);
        query.id(R.id.btn_done).visibility(View.VISIBLE).image(R.drawable.selector_device_setting_btn).clicked(new DoneClickListener(this));
    }

    @Override
    public void onResume() {
        super.onResume();

        // Cleared on each resume so that returning from the edit screen rebuilds the groups from
        // current data with no duplicates.
        receiversByType.clear();

        // All three binders need the device that getData sets, so they run only when it succeeds.
        if (getData()) {
            bindHeader();
            bindDeviceInfo();
            bindActionGroups();
        }
    }

    /**
     * Holds the RemoveClickListener only to reach its fragment's deviceMac.
     */
    static class ConfirmRemoveListener implements DialogInterface.OnClickListener {
        final RemoveClickListener parent;

        ConfirmRemoveListener(RemoveClickListener parent) {
            this.parent = parent;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Removes the device from the manager first, then posts POP_TO_MAIN followed by
            // DEVICE_DATA_CHANGE on the default bus.
            AppServices.getBleDeviceManager().removeDevice(parent.fragment.deviceMac);
            EventBus.getDefault().post(new AppEvent<>(EventCommand.POP_TO_MAIN));
            EventBus.getDefault().post(new AppEvent<>(EventCommand.DEVICE_DATA_CHANGE));
        }
    }

    /**
     * Asks for confirmation before removal; the negative button has no listener, so it only closes
     * the dialog.
     */
    static class RemoveClickListener implements View.OnClickListener {
        final DeviceInfoFragment fragment;

        RemoveClickListener(DeviceInfoFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onClick(View view) {
            AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
            builder.setMessage(R.string.str_sz_del_device_settings).setPositiveButton(R.string.str_delete_device, new ConfirmRemoveListener(this)).setNegativeButton(R.string.str_cancel, null);
            builder.create();
            builder.show();
        }
    }

    /**
     * Holds the fragment only to read deviceMac when the delayed task runs.
     */
    static class BatteryReadTask implements Runnable {
        final DeviceInfoFragment fragment;

        BatteryReadTask(DeviceInfoFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void run() {
            // Reads the battery only when the manager still has the device and its defaultSmsType
            // is 1; otherwise the task does nothing.
            if (AppServices.getBleDeviceManager().getDevice(fragment.deviceMac) != null && AppServices.getBleDeviceManager().getDevice(fragment.deviceMac).defaultSmsType == 1)
                AppServices.getBleDeviceManager().readBattery(fragment.deviceMac);
        }
    }

    /**
     * Opens the edit screen directly when account access is already available, or asks for it
     * first.
     */
    static class DoneClickListener implements View.OnClickListener {
        final DeviceInfoFragment fragment;

        DoneClickListener(DeviceInfoFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onClick(View v) {

            // On API 23 and later, GET_ACCOUNTS is a runtime permission, so it is checked before
            // opening the edit screen; a denied request ends in the handler for code 103.
            if (Build.VERSION.SDK_INT >= 23) {
                if (fragment.getActivity().checkSelfPermission(Manifest.permission.GET_ACCOUNTS)
                        == PackageManager.PERMISSION_GRANTED) {
                    fragment.openEditDevice();
                } else {
                    fragment.requestAccountPermission();
                }
            } else {
                fragment.openEditDevice();
            }
        }
    }

    /**
     * retry mirrors the isFirstTime flag passed to showPermissionDialog.
     */
    static class PermissionDialogListener implements DialogInterface.OnClickListener {
        final DeviceInfoFragment fragment;
        final boolean retry;

        PermissionDialogListener(DeviceInfoFragment fragment, boolean retry) {
            this.fragment = fragment;
            this.retry = retry;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Skips the action when the fragment is no longer attached to an activity, since both
            // branches need it.
            if (fragment.getActivity() != null)
                if (retry) {
                    fragment.requestAccountPermission();
                } else {
                    // Opens this package's app-details settings screen so the user can grant the
                    // permission by hand; it is launched with request code 103 and
                    // FLAG_ACTIVITY_NEW_TASK.
                    Intent intent = new Intent();
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                    Uri uri = Uri.fromParts("package", fragment.getActivity().getPackageName(), null);
                    intent.setData(uri);
                    fragment.getActivity().startActivityForResult(intent, 103);
                }
        }
    }
}
