/*
 * Shows the user's saved devices by rebuilding the shared static mDevices list of string maps from
 * the BLE device manager on each resume and on a data-change event, and DeviceListAdapter renders
 * it. While the fragment is on top, a Handler chain requests a signal reading every 5000 ms, and
 * battery is requested once per resume, both only for devices whose defaultSmsType is 1. Results
 * arrive as EventBus events handled on the main thread, which patch one field in the matching maps
 * and refresh the adapter. Resume also posts a return-to-login event when stored credentials are
 * empty and no login screen is present.
 */
package com.alrono.wisoapp.view.DeviceList;

import android.app.FragmentManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.androidquery.AQuery;
import com.alrono.cn.wiso.R;
import com.alrono.wisoapp.Util.EncryptedPrefs;
import com.alrono.wisoapp.Util.events.AppEvent;
import com.alrono.wisoapp.Util.events.EventCommand;
import com.alrono.wisoapp.framework.AppServices;
import com.alrono.wisoapp.framework.database.Device;
import com.alrono.wisoapp.framework.database.Receiver;
import com.alrono.wisoapp.view.Login.LoginCHFragment;
import com.alrono.wisoapp.view.Login.LoginFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import de.greenrobot.event.EventBus;

public class DeviceListFragment extends Fragment {

    /**
     * Static, so it outlives fragment instances and the adapter reads it directly; it is changed
     * only from lifecycle callbacks, main-thread event handlers and Handler callbacks, all on the
     * main thread.
     */
    static List<Map<String, String>> mDevices = new ArrayList<>();
    /**
     * Map keys; DeviceListAdapter reads the same literal strings, so a renamed key has to change
     * in both files.
     */
    private static final String DEVICE_NAME = "device_name";
    private static final String DEVICE_SMS_COUNT = "sms_count";
    private static final String DEVICE_BATTERY = "device_battery";
    private static final String DEVICE_CALL_COUNT = "call_count";
    private static final String DEVICE_EMAIL_COUNT = "email_count";
    private static final String DEVICE_MAC = "device_mac";
    private static final String DEVICE_SERIAL_NUMBER = "device_serial_number";
    private static final String DEVICE_IS_CONNECTED = "device_is_connected";
    private static final String DEVICE_SIGNAL = "device_signal";
    private static final String DEVICE_PHOTO_PATH = "photo_path";
    private ListView mDeviceListView;
    /**
     * Static, so all instances share the adapter made by the most recent onCreateView, and event
     * handlers notify that one.
     */
    private static DeviceListAdapter mDeviceAdapter;

    private AQuery query;
    private boolean mNeedWizardBoolean;
    private SharedPreferences preferences;
    /**
     * Set true on resume and false on pause; gates the signal polling chain, signal updates and
     * the wizard check.
     */
    private static boolean isTopView = true;
    /**
     * Created in onResume on the main thread, so the delayed runnables posted to it run there too.
     */
    private Handler mRefreshTimer;
    private final static int GET_DEVICE_INFORMATION_TIME = 5000;

    /**
     * True only when both the decrypted user id and the security token are non-empty.
     */
    private boolean IsUserExist(){
        SharedPreferences preferences = getActivity().getApplicationContext().getSharedPreferences("wiso", Context.MODE_PRIVATE);
        String userId = EncryptedPrefs.getEncryptedString(preferences, "user_id", "encryption_user_id");
        String securityToken = EncryptedPrefs.getEncryptedString(preferences, "security_token", "encryption_security_token");
        if (userId.length() == 0 || securityToken.length() == 0){
            return false;
        }
        return true;
    }

    /**
     * Rebuilds mDevices from scratch, one map per manager device and in the manager's order, so
     * callers must notify the adapter afterwards. No signal key is written, so it stays absent
     * until a signal event. For example, receivers of types 0, 0 and 2 give sms_count "2",
     * email_count "0" and call_count "1".
     */
    private void getAllDevices(){

        mDevices.clear();

        for(Device device : AppServices.getBleDeviceManager().getDevices()){

            // Count receivers per type: 0 = SMS, 1 = email, 2 = call
            int callCount = 0;
            int smsCount = 0;
            int emailCount = 0;

            for (Receiver receiver : device.getReceivers()){
                switch (receiver.type){
                    case 0:
                        smsCount++;
                        break;
                    case 1:
                        emailCount++;
                        break;
                    case 2:
                        callCount++;
                        break;
                    default:
                        break;
                }
            }
            Map<String, String> map = new HashMap<String, String>();
            map.put(DEVICE_NAME, device.deviceName);
            map.put(DEVICE_SERIAL_NUMBER, device.serialNumber);
            map.put(DEVICE_MAC, device.macAddress);
            map.put(DEVICE_SMS_COUNT, String.valueOf(smsCount));
            map.put(DEVICE_CALL_COUNT, String.valueOf(callCount));
            map.put(DEVICE_EMAIL_COUNT, String.valueOf(emailCount));
            map.put(DEVICE_PHOTO_PATH, device.photoPath);

            map.put(DEVICE_BATTERY, String.valueOf(device.batteryValue));
            // The connection key is filled from defaultSmsType; this fragment polls only value 1,
            // and the adapter fades value 2.
            map.put(DEVICE_IS_CONNECTED, String.valueOf(device.defaultSmsType));
            mDevices.add(map);
        }
    }

    /**
     * Battery is requested once per resume only for devices whose defaultSmsType is 1; readings
     * reach the list through UPDATE_DEVICE_INFO_BATTERY events.
     */
    private void getBattery(){
        for (Map<String, String> map: mDevices) {
            Device device = AppServices.getBleDeviceManager().getDevice(map.get(DEVICE_MAC));
            if(device.defaultSmsType == 1)
                AppServices.getBleDeviceManager().readBattery(map.get(DEVICE_MAC));
        }
    }

    //Retrieve signal strength every 5 sec.
    final void getGetDeviceInfo() {
        // After onPause the next tick finds isTopView false and does not reschedule, which ends
        // the chain.
        if(isTopView) {
            for (Map<String, String> map : mDevices) {
                Device device = AppServices.getBleDeviceManager().getDevice(map.get(DEVICE_MAC));
                if (device.defaultSmsType == 1)
                    AppServices.getBleDeviceManager().readSignal(map.get(DEVICE_MAC));
            }
            // Each pass schedules the next one 5000 ms later, so one call keeps polling going.
            startGetDeviceInfo(GET_DEVICE_INFORMATION_TIME);
        }
    }

    private void startGetDeviceInfo(int delay){
        // With no devices nothing is scheduled, so polling stops until the next onResume.
        if(mDevices.size() > 0) {
            mRefreshTimer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getGetDeviceInfo();
                }
            }, delay);
        }
    }

    /**
     * need_wizard defaults to true when unset; the wizard opens only if that flag is set and this
     * fragment is on top.
     */
    private boolean needWizardDialog(){
        preferences = getActivity().getApplicationContext().getSharedPreferences("wiso", Context.MODE_PRIVATE);
        mNeedWizardBoolean = preferences.getBoolean("need_wizard", true);

        return (mNeedWizardBoolean && isTopView);
    }

    private void startWizard(){
        EventBus.getDefault().post(new AppEvent<>(EventCommand.ADD_FRAGMENT, new AddDeviceFragment(), AddDeviceFragment.class.getSimpleName()));
    }

    public static DeviceListFragment newInstance(Bundle args) {
        DeviceListFragment fragment = new DeviceListFragment();
        return fragment;
    }

    /**
     * Public with a View parameter because AQuery's clicked(this, "addDevice") calls it by name
     * through reflection, so renaming it breaks the add button.
     */
    public void addDevice(View view){
        EventBus.getDefault().post(new AppEvent<>(EventCommand.ADD_FRAGMENT, new AddDeviceFragment(), AddDeviceFragment.class.getSimpleName()));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered from onCreate to onDestroy, so events still arrive while the fragment is
        // paused.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_device_list, container, false);
        query = new AQuery(getActivity(), view);
        query.id(R.id.add_button).clicked(this, "addDevice");

        mDeviceListView = query.id(R.id.list_device).getListView();
        mDeviceAdapter = new DeviceListAdapter(this);
        mDeviceListView.setAdapter(mDeviceAdapter);
        mDeviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Bundle bundle = new Bundle();
                // Position indexes the manager's list directly, which matches the tapped row
                // because getAllDevices builds mDevices in that same order.
                bundle.putString(DEVICE_NAME, AppServices.getBleDeviceManager().getDevices().get(position).deviceName);
                bundle.putString("device_mac_address", AppServices.getBleDeviceManager().getDevices().get(position).macAddress);
                DeviceInfoFragment deviceInfoFragment = new DeviceInfoFragment();
                deviceInfoFragment.setArguments(bundle);
                EventBus.getDefault().post(new AppEvent<>(EventCommand.ADD_FRAGMENT, deviceInfoFragment, DeviceInfoFragment.class.getSimpleName()));
            }
        });

        if(needWizardDialog())
            startWizard();

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);

    }

    /**
     * Each command patches or reloads mDevices and refreshes the adapter; signal updates are
     * dropped while the fragment is not on top, but battery and serial updates are always applied.
     */
    @SuppressWarnings("unchecked")
    public void onEventMainThread(AppEvent event){
        //device info
        if(event.command.equals(EventCommand.UPDATE_DEVICE_INFO_BATTERY)){
            updateDeviceInfo(event.deviceMac, DEVICE_BATTERY, String.valueOf(event.deviceBattery));
        } else if(event.command.equals(EventCommand.UPDATE_DEVICE_INFO_SIGNAL)){
            if(isTopView) {
                updateDeviceInfo(event.deviceMac, DEVICE_SIGNAL, event.deviceSignal);
            }
        } else if(event.command.equals(EventCommand.UPDATE_DEVICE_INFO_SERIAL_NUMBER)){
            updateDeviceInfo(event.deviceMac, DEVICE_SERIAL_NUMBER, event.serialNumber);
        }
        else if(event.command.equals(EventCommand.DEVICE_DATA_CHANGE)){
            getAllDevices();
            mDeviceAdapter.notifyDataSetChanged();
        }else if(event.command.equals(EventCommand.CLEAR_USER_DATA)){
            mDevices.clear();
            mDeviceAdapter.notifyDataSetChanged();
        }else if(event.command.equals(EventCommand.START_WIZARD)){
            startWizard();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The next polling tick reads this shared flag and stops rescheduling.
        isTopView = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        isTopView = true;
        // Reloads before polling because getBattery and getGetDeviceInfo both walk mDevices.
        getAllDevices();
        mDeviceAdapter.notifyDataSetChanged();
        // Kept across resumes so callbacks already posted stay on the same Handler.
        if(mRefreshTimer == null) {
            mRefreshTimer = new Handler();
        }

        //Retrieve battery right away
        getBattery();

        getGetDeviceInfo();

        //Check if the user is already log in
        FragmentManager fm = getActivity().getFragmentManager();
        // Posts only when no login screen (LoginFragment or LoginCHFragment) is present, so
        // repeated resumes don't stack login screens.
        if(!IsUserExist() &&  fm.findFragmentByTag(LoginFragment.class.getSimpleName()) == null
                && fm.findFragmentByTag(LoginCHFragment.class.getSimpleName()) == null){
            EventBus.getDefault().post(new AppEvent<>(EventCommand.POP_BACK_TO_LOGIN));
        }
    }

    /**
     * Sets the field on every map whose device_mac equals mac, so repeated MACs all change; an
     * unknown mac changes nothing but still refreshes the list.
     */
    public void updateDeviceInfo(String mac, String field, String value){
        for(Map<String, String> device : mDevices){
            if(device.get(DEVICE_MAC).equals(mac)){
                device.put(field, value);
            }
        }
        mDeviceAdapter.notifyDataSetChanged();
    }
}
