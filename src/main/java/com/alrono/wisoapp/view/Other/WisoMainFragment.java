/*
 * Main screen fragment hosting two tabs, the device list and the history, and restyling the tab
 * backgrounds and text colours whenever the tab changes. On creation it registers on the EventBus
 * and fetches the Bluetooth adapter. When its view is built, it creates the tabs, closes any
 * waiting dialog, starts a Google API client for location services and asks for a location
 * settings check. Bus events switch tabs or repeat that check. Each resume turns Bluetooth on,
 * showing a waiting dialog, when it is off. Bus registration is undone in onDestroyView and the
 * client is disconnected in onDestroy.
 */
package com.alrono.wisoapp.view.Other;

import android.app.AlertDialog;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.alrono.cn.wiso.R;
import com.alrono.wisoapp.Util.events.AppEvent;
import com.alrono.wisoapp.Util.events.EventCommand;
import com.alrono.wisoapp.framework.AppServices;
import com.alrono.wisoapp.view.DeviceList.DeviceListFragment;
import com.alrono.wisoapp.view.HistoryList.HistoryListFragment;
import com.alrono.wisoapp.view.Information.UserProfileFragment;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import de.greenrobot.event.EventBus;

public class WisoMainFragment extends Fragment implements GoogleApiClient.ConnectionCallbacks {

    /**
     * Tab tags; onTabChanged compares the incoming tag with TAB_DEVICE to decide which tab is
     * drawn as selected.
     */
    public static final String TAB_DEVICE = "tab.device";
    public static final String TAB_HISTORY = "tab.history";

    private FragmentTabHost tabHost;
    private AQuery aq;
    /**
     * Built lazily in connectGoogleApiClient and disconnected in onDestroy; null until
     * onCreateView first runs.
     */
    private GoogleApiClient googleApiClient;


    //----------------------------------------------------------
    // Life cycle callbacks
    //----------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The bus registration that follows lets onEventMainThread receive AppEvent posts on the
        // main thread until onDestroyView unregisters it.
        super.onCreate(savedInstanceState);

        // register event bus
        EventBus.getDefault().register(this);

        final BluetoothManager bluetoothManager =
                (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        // getAdapter returns null on hardware without Bluetooth; onResume checks for null before
        // using the adapter.
        mBluetoothAdapter = bluetoothManager.getAdapter();
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState ) {
        View result = inflater.inflate(R.layout.fragment_wiso_main, parent, false);
        // AQuery wraps the inflated root, so id lookups search only this layout.
        aq = new AQuery(getActivity(), result);

        // AQuery binds the click by method name through reflection, so showUserProfile must stay
        // public and take a single View.
        aq.id(R.id.info_button).clicked(this, "showUserProfile");

        // create and setup tabs
        tabHost = (FragmentTabHost)result.findViewById(android.R.id.tabhost);
        // The cast requires the host to be a support FragmentActivity. Tab fragments are placed in
        // the real_tab_content container through its support fragment manager.
        tabHost.setup(getActivity(), ((FragmentActivity) getActivity()).getSupportFragmentManager(), R.id.real_tab_content);

        tabHost.addTab(
                tabHost.newTabSpec(WisoMainFragment.TAB_DEVICE)
                        .setIndicator(getResources().getString(R.string.str_devices)),
                DeviceListFragment.class, null);

        tabHost.addTab(
                tabHost.newTabSpec(WisoMainFragment.TAB_HISTORY)
                        .setIndicator(getResources().getString(R.string.str_history)),
                HistoryListFragment.class, null);

        // Initial styles are applied directly because the change listener is attached only
        // afterwards. Tab 0 is shown as selected, matching setCurrentTab(0) below.
        setTabBackground(0, R.color.tab_gray, R.drawable.img_list_tab_selected);
        setTabBackground(1, R.color.tab_light_gray, R.drawable.img_list_tab_unselected);

        tabHost.setOnTabChangedListener( new TabHost.OnTabChangeListener() {

            @Override
            public void onTabChanged(String tabId) {
                // Any tag other than TAB_DEVICE, which here means TAB_HISTORY, styles tab 1 as
                // selected and tab 0 as unselected.
                if (tabId.equals(TAB_DEVICE) )   {
                    setTabBackground(0, R.color.tab_gray, R.drawable.img_list_tab_selected);
                    setTabBackground(1, R.color.tab_light_gray, R.drawable.img_list_tab_unselected);
                }
                else {
                    setTabBackground(0, R.color.tab_light_gray, R.drawable.img_list_tab_unselected);
                    setTabBackground(1, R.color.tab_gray, R.drawable.img_list_tab_selected);
                }
            }
        });

        tabHost.setCurrentTab(0);
        // Closes any waiting dialog still open and cancels its pending timeout before the location
        // work starts.
        WaitingDialog.dismiss();


        // connect google api client
        connectGoogleApiClient();
        // ask the user to turn on location
        requestLocationPermission();

        return result;
    }


    @Override
    public void onDestroyView() {

        // Tabs are cleared because onCreateView adds them afresh each time the view is rebuilt.
        tabHost.setCurrentTab(-1);
        tabHost.clearAllTabs();
        tabHost = null;

        // After this no bus event reaches onEventMainThread, which would otherwise touch the
        // nulled tabHost.
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // The client built in connectGoogleApiClient lasts as long as this fragment.
        if (googleApiClient != null) googleApiClient.disconnect();
        super.onDestroy();
    }

    //----------------------------------------------------------
    // event bus callback
    //----------------------------------------------------------
    public void onEventMainThread(AppEvent event) {

        // Tab indices 1 and 0 follow the order in which the history and device tabs were added in
        // onCreateView. Commands not listed here are ignored.
        if ( event.command.equals(EventCommand.POP_TO_HISTORY) )
        {
            tabHost.setCurrentTab(1);
        }
        else if ( event.command.equals(EventCommand.POP_TO_DEVICE_LIST) )
        {
            tabHost.setCurrentTab(0);
        }
        else if ( event.command.equals(EventCommand.CREATE_LOCATION_REQUEST) )
        {
            // Goes through the same in-flight guard, so a request arriving while a check is
            // pending does nothing.
            requestLocationPermission();
        }

    }

    //----------------------------------------------------------
    // functional methods
    //----------------------------------------------------------

    public void setTabPage(String tabId)
    {


    }

    /**
     * pos is the child index in the tab widget: 0 for devices, 1 for history. color is a colour
     * resource and resId a drawable resource. Each call also resets the title to the default
     * typeface at 20 dp.
     */
    final void setTabBackground(int pos, int color, int resId) {
        tabHost.getTabWidget().getChildAt(pos).setBackground(getResources().getDrawable(resId));
        TextView tv = (TextView)tabHost.getTabWidget().getChildAt(pos).findViewById(android.R.id.title);
        tv.setTypeface(Typeface.DEFAULT);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        tv.setTextColor(getResources().getColor(color));
    }

    //----------------------------------------------------------
    // ui event handling
    //----------------------------------------------------------

    public void showUserProfile(View v)
    {
        // The handler of ADD_FRAGMENT receives a new profile fragment together with its simple
        // class name.
        EventBus.getDefault().post(new AppEvent<>(EventCommand.ADD_FRAGMENT, new UserProfileFragment(), UserProfileFragment.class.getSimpleName()));
    }

    //----------------------------------------------------------
    // request permission from user
    //----------------------------------------------------------

    /////////////////////////////////////////////////////////////////////////////
    //
    // request location
    //
    /////////////////////////////////////////////////////////////////////////////
    private void connectGoogleApiClient() {
        // Built and connected once per fragment instance; later calls do nothing while the field
        // is set.
        if ( googleApiClient==null ) {
            googleApiClient = new GoogleApiClient.Builder(getActivity())
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                        @Override
                        public void onConnectionFailed(ConnectionResult connectionResult) {
                        }
                    }).build();
            googleApiClient.connect();
        }
    }

    @Override
    public void onConnected(Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * Set while a settings check is in flight and cleared when its result arrives, so overlapping
     * calls start only one check.
     */
    boolean isLocationRequestShow;

    /**
     * Runs from onCreateView right after connect() is called, and on CREATE_LOCATION_REQUEST. The
     * check is issued without waiting for onConnected.
     */
    private void requestLocationPermission() {

        // request location
        if (!isLocationRequestShow) {
            isLocationRequestShow = true;
            LocationRequest locationRequest = LocationRequest.create();
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            // Intervals are in milliseconds: 30 s normal and 5 s fastest. They only shape the
            // settings being checked, since no location updates are requested here.
            locationRequest.setInterval(30 *  1000);
            locationRequest.setFastestInterval(5 *  1000);
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
            // Makes the resolution dialog appear without the option that lets the user suppress
            // future prompts.
            builder.setAlwaysShow(true);
            PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());
            result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
                @Override
                public void onResult(LocationSettingsResult locationSettingsResult) {
                    // Cleared before the status is examined, so any outcome allows a later request
                    // to run a new check.
                    isLocationRequestShow = false;
                    Status status = locationSettingsResult.getStatus();
                    LocationSettingsStates locationSettingsStates = locationSettingsResult.getLocationSettingsStates();
                    switch (status.getStatusCode()) {
                        case LocationSettingsStatusCodes.SUCCESS: //位置服务已启用

                            break;

                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED: //位置服务不可用，但可以修复为我们想要的设置
                            // Opens the system dialog to change the settings. Its outcome goes to
                            // the host activity's onActivityResult with request code 4001. A
                            // failure to send the intent is swallowed and nothing further happens.
                            try {
                                status.startResolutionForResult(getActivity(), 4001);
                            } catch (IntentSender.SendIntentException consumed) {
                            }
                            break;

                        case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE: //位置服务不可下, 大多数时候都是无法启用定

                            break;
                    }
                }
            });
        }

    }

    /////////////////////////////////////////////////////////////////////////////
    //
    // request network permission
    //
    /////////////////////////////////////////////////////////////////////////////

    private void checkNetworkState() {
        // When there is no connection, the alert is posted 500 ms later on a Handler bound to the
        // calling thread's looper. The dialog cannot be cancelled by back press. Its positive
        // button opens the Wi-Fi settings screen and its negative button only closes it.
        boolean hasNetWorkConnection = AppServices.getNetworkManager().isConnected();
        if ( !hasNetWorkConnection )
        {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage("Connect to wifi or quit")
                            .setCancelable(false)
                            .setPositiveButton(getActivity().getResources().getString(R.string.str_setting), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    startActivity(new Intent("android.settings.WIFI_SETTINGS"));
                                }
                            })
                            .setNegativeButton(getActivity().getResources().getString(R.string.str_cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }, 500);
        }
    }

    /////////////////////////////////////////////////////////////////////////////
    //
    // request bluetooth permission
    //
    /////////////////////////////////////////////////////////////////////////////

    private BluetoothAdapter mBluetoothAdapter;

    @Override
    public void onResume() {
        super.onResume();

        // If BT is not on, show the waiting dialog and enable it.
        if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
            // The waiting dialog has no listener and closes itself after the default 5000 ms.
            // enable() returns at once and the adapter turns on in the background; nothing here
            // waits for that state change. It runs on every resume while Bluetooth is still off.
            WaitingDialog.show(getActivity());
            mBluetoothAdapter.enable();
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Only forwards to the base class. No request code, including the 4001 location
        // resolution, is handled here.
        super.onActivityResult(requestCode, resultCode, data);
    }

}
