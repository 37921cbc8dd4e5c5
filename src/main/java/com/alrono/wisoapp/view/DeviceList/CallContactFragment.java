/*
 * Lets the user choose a contact to be called, kept as the slot-1 entry of the inherited receivers
 * and mirrored in the database, and also finishes a device's BLE setup. Contact picks arrive
 * through onPickResult and removals through a confirm dialog, and both update the profile views
 * and the stored receiver together. Setup runs as a loop: refreshProfileViews shows a waiting
 * dialog and starts a connection, and if that dialog closes before setupStatus becomes 1, a prompt
 * offers another try. The EventBus handler restarts the connection on the finish click, and on a
 * connection success it saves the device, reports its type and closes the activity with RESULT_OK.
 */
package com.alrono.wisoapp.view.DeviceList;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.alrono.cn.wiso.R;
import com.alrono.wisoapp.MainActivity;
import com.alrono.wisoapp.Util.DeviceInfoUtil;
import com.alrono.wisoapp.Util.events.AppEvent;
import com.alrono.wisoapp.Util.events.EventCommand;
import com.alrono.wisoapp.framework.AppServices;
import com.alrono.wisoapp.framework.database.Receiver;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.DeviceStatusToEvent;
import com.alrono.wisoapp.view.Other.WaitingDialog;

import de.greenrobot.event.EventBus;

public class CallContactFragment extends ContactPickerFragment {

    /**
     * Tells the shared picker code that this fragment handles call contacts.
     */
    public CallContactFragment() {
        displayType = PickContactDisplayType.PICK_CONTACT_DISPLAY_TYPE_CALL;
    }

    /**
     * Static, so one count is shared by every instance; the shown code only resets it to zero.
     */
    static int retryCount = 0;
    /**
     * Acts only on the positive button: it clears the slot-1 profile, deletes that receiver from
     * the database before dropping it from receivers, and brings back the add-contact photo
     * layout. Cancel goes through the same listener and does nothing.
     */
    final void showRemoveContactDialog()
    {
            showConfirmDialog(getActivity(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which){
                        case DialogInterface.BUTTON_POSITIVE:
                            query.id(R.id.layout_profile_01).visibility(View.GONE);
                            query.id(R.id.text_name_01).text("");
                            query.id(R.id.text_detail_01).text("");
                            deleteReceiverInDatabase(receivers.get(1));
                            receivers.remove(1);
                            query.id(R.id.layout_photo_00).visibility(View.VISIBLE);
                            break;
                    }
                }
            }, getResources().getString(R.string.str_sz_del_contact_description), getResources().getString(R.string.str_cancel), getResources().getString(R.string.str_ok));
        }

    private AlertDialog dialog2;
    /**
     * Both buttons get the same listener, so the caller tells them apart by the which argument.
     */
    private void showConfirmDialog(Activity activity, DialogInterface.OnClickListener listener,
                                   String desc, String str_cancel, String str_ok) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(desc)
                .setPositiveButton(str_ok, listener)
                .setNegativeButton(str_cancel, listener);
        builder.create();
        builder.show();
    }

    /**
     * Opens a waiting dialog with a 45 * 1000 ms value and a dismiss listener, then asks the BLE
     * manager to connect to tmpDevice.
     */
    final void refreshProfileViews()
    {
        WaitingDialog.showTextView(getActivity(), new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // setupStatus 1 is set by the connection-success handler, so a dismissal
                        // after success stops here instead of prompting.
                        if (tmpDevice.setupStatus == 1) return;
                        getPhotoSizePx();
                    }
                }, 45 * 1000
        );

        retryCount = 0;
        AppServices.getBleDeviceManager().connectWithDevice(tmpDevice.macAddress);
    }

    /**
     * Asks the user to check that the device is on; its OK button calls refreshProfileViews again,
     * so each failed attempt can lead to another connection try. The dialog is kept in dialog2 so
     * that onPause can close it.
     */
    final void getPhotoSizePx()
    {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());

            builder.setMessage(R.string.str_setup_wizard_check_wiso_is_on)

                    .setNeutralButton(R.string.str_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            retryCount = 0;
                            refreshProfileViews();
                        }
                    });
            dialog2 = builder.create();
            dialog2.show();
    }

    /**
     * The bundle becomes the fragment's arguments, which onCreateView reads for edit_type.
     */
    public static CallContactFragment newInstance(final Bundle args) {
        final CallContactFragment fragment = new CallContactFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Paired with unregister in onDestroy; while registered, AppEvents reach onEventMainThread
        // on the main thread.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_set_contact, container, false);
        query = new AQuery(getActivity(), view);
        query.id(R.id.text_topic).text(R.string.str_call);
        query.id(R.id.text_description).text(R.string.str_sz_call_description);

        query.id(R.id.edit_message).visibility(View.GONE);
        query.id(R.id.text_message_title).visibility(View.GONE);
        // This uses the same test as the profile visibility below, so exactly one of the
        // add-contact photo and the slot-1 profile shows: with one stored receiver the profile
        // appears, otherwise the add button does.
        query.id(R.id.layout_photo_00).visibility(receivers.size() == 1 ? View.GONE : View.VISIBLE);
        // Both buttons open the call picker; the last argument is the slot recorded before the
        // picker launches.
        query.id(R.id.btn_pick_contact_00).clicked(new PickContactClickListener(this, PickContactDisplayType.PICK_CONTACT_DISPLAY_TYPE_CALL, 0));
        query.id(R.id.btn_pick_contact_01).clicked(new PickContactClickListener(this, PickContactDisplayType.PICK_CONTACT_DISPLAY_TYPE_CALL, 1));
        query.id(R.id.layout_profile_01).visibility(receivers.size() == 1 ? View.VISIBLE : View.GONE);
        query.id(R.id.btn_remove_01).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRemoveContactDialog();
            }
        });
        // Fills the profile from the stored slot-1 receiver, using the default picture when
        // loadContactPhoto gives null.
        if (receivers.size() == 1) {
            Bitmap bm = loadContactPhoto(receivers.get(1).contactId);

            if (bm == null) {
                query.id(R.id.img_photo_01).image(R.drawable.img_common_contact_photo_default);
            } else {
                query.id(R.id.img_photo_01).image(bm);
            }
            query.id(R.id.text_name_01).text(receivers.get(1).name);
            query.id(R.id.text_detail_01).text(receivers.get(1).address);
        }

        if (getArguments().getInt("edit_type") == 1){
            if (DeviceInfoUtil.getDeviceName().contains("Samsung")) {
            }
        }
        return (view);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();
        // Leaving without a successful connection, which is what sets active, drops the BLE link.
        if (tmpDevice.active == false){
            AppServices.getBleDeviceManager().disconnectWithDevice(tmpDevice.macAddress);
        }
    }

    public void onEventMainThread(AppEvent event){
        if (event.command.equals(EventCommand.CLICK_DONE_SETUP_FINISH)){
            // The finish click re-enables Bluetooth and deletes the GATT entry for pendingText
            // before starting a fresh connection attempt.
            AppServices.getBleDeviceManager().enableBluetooth(true);
            AppServices.getBleDeviceManager().deleteBluetoothGatt(pendingText);
            refreshProfileViews();
        }

        if (event.command.equals(EventCommand.CONNECT_BLE_DEVICE_SUCCESS)){
            // On success, the wizard flag is cleared in the "wiso" preferences and the waiting
            // dialog is closed.
            getActivity().getApplicationContext().getSharedPreferences("wiso", 0).edit().putBoolean("need_wizard", false).commit();
            WaitingDialog.dismissWaitingText();
            // Marking the device active and set up stops onDestroyView from disconnecting it and
            // makes the waiting dialog's dismiss listener skip the retry prompt.
            tmpDevice.active = true;
            tmpDevice.setupStatus = 1;
            tmpDevice.registerDate = AppServices.getISOtime();
            // The device is stored, moved from the temporary slot into the manager's list, and the
            // temporary entry is cleared; then service discovery starts.
            AppServices.getDatabaseHelper().insertDevice(tmpDevice);
            AppServices.getBleDeviceManager().addTmpDeviceToList();
            AppServices.getBleDeviceManager().clearTmpNewTmpDevice();
            AppServices.getBleDeviceManager().startDiscoverService(tmpDevice.macAddress);
            // Only two device names map to a type; for example, "Safety Companion" gives
            // "wiso-energy-v1". Any other name leaves type empty, and no status is sent.
            String type = "";
            if (tmpDevice.deviceName.equals("WISO")){
                type =  "wiso-v1";
            }else if (tmpDevice.deviceName.equals("Safety Companion")){
                type = "wiso-energy-v1";
            }

            if (!type.equals("")){
                DeviceStatusToEvent event_send = new DeviceStatusToEvent();
                event_send.mac_address = tmpDevice.macAddress;
                event_send.device_type = type;
                AppServices.getExchangeEngine().sendDeviceStatus(event_send);
            }
            // Returns RESULT_OK to the caller and closes the hosting activity.
            Intent back_intent = new Intent(getActivity(), MainActivity.class);
            getActivity().setResult(Activity.RESULT_OK, back_intent);
            getActivity().finish();
        }
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    public void onPause(){
        super.onPause();
        // Closes both dialogs when the fragment stops being in the foreground.
        WaitingDialog.dismissWaitingText();
        if (dialog2 != null)
            dialog2.dismiss();
    }

    @Override
    public void onPickResult(final Receiver receiver) {
        if (IsDuplicate(receiver)) {
            showProfileDuplicateDialog(receiver.address.contains("@") ? "email" : "phone_number");
            return;
        }

        // Shows the profile in place of the add-contact photo, matching the layout onCreateView
        // uses when one receiver is stored.
        query.id(R.id.layout_photo_00).visibility(View.GONE);
        query.id(R.id.layout_profile_01).visibility(View.VISIBLE);

        Bitmap bm = loadContactPhoto(receiver.contactId);
        if (bm == null) {
            query.id(R.id.img_photo_01).image(R.drawable.img_common_contact_photo_default);
        } else {
            query.id(R.id.img_photo_01).image(bm);
        }
        query.id(R.id.text_name_01).text(receiver.name);
        query.id(R.id.text_detail_01).text(receiver.address);

        // Any receiver already in slot 1 is deleted from the database first, so the put below
        // replaces it rather than leaving an old row behind.
        if (receivers.get(1) != null)
            deleteReceiverInDatabase(receivers.get(1));

        receivers.put(1, receiver);
        saveToDatabase(receiver);
    }
}
