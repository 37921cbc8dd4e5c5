/*
 * Hosts the app's screens: onCreate inflates the layout, builds the NavigationController,
 * registers on the EventBus and starts WisoService with the init action, then handles the launch
 * intent, and onNewIntent sends later intents through the same handleIntent. Bus events drive the
 * rest: AppEvent commands ask for a runtime permission or turn the screen on, and UpdateMessage
 * events show the firmware dialogs. Permission listeners wait in a map keyed by request code until
 * the result removes and calls them, and onActivityResult turns sign-in results into login events.
 */
package com.alrono.wisoapp;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.WindowManager;

import com.alrono.cn.wiso.R;
import com.alrono.wisoapp.Util.NavigationController;
import com.alrono.wisoapp.Util.PermissionResultListener;
import com.alrono.wisoapp.Util.events.AppEvent;
import com.alrono.wisoapp.Util.events.EventCommand;
import com.alrono.wisoapp.Util.events.PermissionResultEvent;
import com.alrono.wisoapp.Util.events.UpdateMessage;
import com.alrono.wisoapp.background.WisoService;
import com.alrono.wisoapp.framework.AppServices;
import com.alrono.wisoapp.view.Information.UserProfileFragment;
import com.facebook.AccessToken;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Map;

/**
 * The one activity: hosts the fragments that NavigationController shows in main_container, starts
 * WisoService, asks for runtime permissions on behalf of the framework, and passes activity results
 * and the intents other parts send it on to their handlers.
 */
public class MainActivity extends FragmentActivity {
    /**
     * These request codes are used by both requestPermission and onRequestPermissionsResult, and
     * they also key permissionListeners; REQUEST_IAP_PURCHASE is checked before any sign-in
     * mapping in onActivityResult.
     */
    static final int REQUEST_CALL_PERMISSION = 107;
    static final int REQUEST_GET_ACCOUNT_PERMISSION = 103;
    static final int REQUEST_LOCATION_PERMISSION = 108;
    static final int REQUEST_AUDIO_PERMISSION = 106;
    static final int REQUEST_IAP_PURCHASE = 10001;

    /**
     * Static and volatile so a read on any thread sees the latest write; activityAlive is true
     * from onCreate to onDestroy, activityVisible from onResume to onPause.
     */
    private static volatile boolean activityAlive;
    private static volatile boolean activityVisible;

    private NavigationController navigationController;
    private ProgressDialog updateProgressDialog;
    /**
     * Holds one pending listener per request code: asking again with the same code before the
     * result replaces the earlier listener, and a request made without a listener leaves any
     * listener already stored for that code in place.
     */
    private final Map<Integer, PermissionResultListener> permissionListeners = new HashMap<>();

    public static boolean isActivityAlive() {
        return activityAlive;
    }

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        activityAlive = true;
        // Must exist before handleIntent runs, because handleIntent reads
        // navigationController.initialized.
        navigationController = new NavigationController(this);
        // An activity made again from its saved state (a configuration change) keeps the screens
        // it restored: the start's login check, which clears the back stack, runs on a fresh start.
        navigationController.initialized = savedInstanceState != null;
        // Stays registered for the whole created lifetime, so the handlers below can run while the
        // activity is stopped.
        EventBus.getDefault().register(this);
        startService(new Intent(this, WisoService.class).setAction("com.alrono.wiso.init_framework"));
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls return this one rather than the
        // launch intent.
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * NavigationController listens while this activity is started: Android delivers activity
     * results and new intents after onStart and before onResume.
     */
    @Override
    protected void onStart() {
        super.onStart();
        navigationController.onResume();
    }

    @Override
    protected void onResume() {
        super.onResume();
        activityVisible = true;
        // The service may have finished its start while this activity was paused.
        startService(new Intent(this, WisoService.class).setAction("com.alrono.wiso.init_framework"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        activityVisible = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        navigationController.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        activityAlive = false;
        // Unregistering keeps the bus from holding this destroyed activity and calling its
        // handlers.
        EventBus.getDefault().unregister(this);
        navigationController.onDestroy();
    }

    /**
     * The actions that BleConnectionHelper, StateManager and the notifications start this
     * activity with.
     */
    private void handleIntent(Intent intent) {
        // A null intent or one without an action does nothing, and an action not listed below is
        // ignored as well.
        String action = intent == null ? null : intent.getAction();
        if (action == null) {
            return;
        }
        switch (action) {
            case "com.alrono.wiso.background.call.EMERGENCY":
                // Without a StateManager the emergency is dropped, not retried.
                if (AppServices.getStateManager() != null) {
                    AppServices.getStateManager().deviceCallEmergency(intent.getStringExtra("device_mac_address"), intent.getStringExtra("trigger"));
                }
                break;
            case "com.alrono.wiso.action.CHECK_EVENT_QUEUE":
            case "com.alrono.wiso.action.CHECK_SENT_EVENT":
                // Before the first FRAMEWORK_INIT_FINNISH, entering the main screen runs this check.
                if (navigationController.initialized && AppServices.getStateManager() != null) {
                    AppServices.getStateManager().checkState();
                }
                break;
            // Notification taps act only once NavigationController has been initialized; before
            // that they are ignored. Both of these actions pop back to the main screen.
            case "com.alrono.wiso.background.notification.POPUP_DEVICE_LIST":
            case "com.alrono.wiso.background.notification.NOTIFICATION_POPUP_ENDED_UPDATE_FIRMWARE":
                if (navigationController.initialized) {
                    EventBus.getDefault().post(new AppEvent<>(EventCommand.POP_TO_MAIN));
                }
                break;
            case "com.alrono.wiso.background.notification.POPUP_USER_PROFILE":
                if (navigationController.initialized) {
                    // The fragment's simple class name is the tag it is added under.
                    EventBus.getDefault().post(new AppEvent<>(EventCommand.ADD_FRAGMENT, new UserProfileFragment(),
                            UserProfileFragment.class.getSimpleName()));
                }
                break;
            case "com.alrono.wiso.background.notification.NOTIFICATION_POPUP_NEED_UPDATE_FIRMWARE":
                // This action reads the MAC from the "device_mac" extra while the emergency action
                // reads "device_mac_address", so each sender must use the key of its own action.
                if (AppServices.getBleDeviceManager() != null) {
                    AppServices.getBleDeviceManager().showNeedUpdateDialog(intent.getStringExtra("device_mac"), intent.getStringExtra("firmware_revision"));
                }
                break;
            default:
                break;
        }
    }

    /**
     * EventBus calls this on the main thread for each posted AppEvent. Each permission command
     * requests one Android permission under its own request code and passes along the event's
     * listener; TURN_SCREEN_ON adds window flags that nothing in this class clears.
     */
    public void onEventMainThread(AppEvent event) {
        switch (event.command) {
            case REQUEST_CALL_PERMISSION:
                requestPermission(Manifest.permission.CALL_PHONE, REQUEST_CALL_PERMISSION, event.permissionListener);
                break;
            case REQUEST_GET_ACCOUNT_PERMISSION:
                requestPermission(Manifest.permission.GET_ACCOUNTS, REQUEST_GET_ACCOUNT_PERMISSION, event.permissionListener);
                break;
            case REQUEST_LOCATION_PERMISSION:
                requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, REQUEST_LOCATION_PERMISSION, event.permissionListener);
                break;
            case REQUEST_AUDIO_PERMISSION:
                requestPermission(Manifest.permission.RECORD_AUDIO, REQUEST_AUDIO_PERMISSION, event.permissionListener);
                break;
            case TURN_SCREEN_ON:
                // Turns the display on, shows this window above the lock screen and keeps the
                // screen on while the window is shown.
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                break;
            default:
                break;
        }
    }

    /**
     * Firmware update messages from the Bluetooth framework: the offer to update, the progress
     * while blocks are written, and the result.
     */
    public void onEventMainThread(UpdateMessage message) {
        switch (message.type) {
            // Both buttons share message.listener, which tells them apart by the button id it is
            // called with.
            case UpdateMessage.TYPE_UPDATE_ASK_START:
                new AlertDialog.Builder(this).setTitle(R.string.str_oad_title).setMessage(message.description)
                        .setPositiveButton(message.positiveButton, message.listener)
                        .setNegativeButton(message.negativeButton, message.listener).show();
                break;
            case UpdateMessage.TYPE_UPDATING_PROGRESS:
                // One progress dialog serves the whole update: the first progress message creates
                // and shows it, and later ones only update it. A maximum of 100 makes
                // message.progress a percentage, so 37 fills 37 percent of the bar, and the user
                // cannot cancel the dialog.
                if (updateProgressDialog == null) {
                    updateProgressDialog = new ProgressDialog(this);
                    updateProgressDialog.setTitle(R.string.str_oad_title);
                    updateProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    updateProgressDialog.setMax(100);
                    updateProgressDialog.setCancelable(false);
                    updateProgressDialog.setMessage(String.format(getString(R.string.str_oad_message), message.leftTime));
                    updateProgressDialog.show();
                }
                updateProgressDialog.setMessage(String.format(getString(R.string.str_oad_message), message.leftTime));
                updateProgressDialog.setProgress(message.progress);
                break;
            case UpdateMessage.TYPE_UPDATE_END:
                // Dismissing the dialog and clearing the field lets the next update's first
                // progress message build a fresh dialog.
                if (updateProgressDialog != null) {
                    updateProgressDialog.dismiss();
                    updateProgressDialog = null;
                }
                new AlertDialog.Builder(this).setTitle(R.string.str_oad_title).setMessage(message.description)
                        .setPositiveButton(message.positiveButton, null).show();
                break;
            default:
                break;
        }
    }

    /**
     * The listener is stored before the request is made, so it is in the map when the result comes
     * back; one permission is asked for per call.
     */
    private void requestPermission(String permission, int requestCode, PermissionResultListener listener) {
        if (listener != null) {
            permissionListeners.put(requestCode, listener);
        }
        requestPermissions(new String[]{permission}, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The listener is removed, not just read, so it is called at most once per request.
        PermissionResultListener listener = permissionListeners.remove(requestCode);
        if (listener != null) {
            listener.onPermissionResult(requestCode, permissions, grantResults);
        }
        // The bus event is posted for every result, whether or not a listener was stored, so other
        // subscribers can react by request code.
        EventBus.getDefault().post(new PermissionResultEvent(requestCode, permissions, grantResults));
    }

    /**
     * Purchases go to the IAP connector; sign-in results are posted as the matching *_LOGIN event
     * with the "requestCode" and "resultCode" extras the login classes read.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Purchase results end here and never reach the sign-in mapping below; when there is no
        // IAP connector they are dropped.
        if (requestCode == REQUEST_IAP_PURCHASE) {
            if (AppServices.getIapConnector() != null) {
                AppServices.getIapConnector().handleActivityResult(requestCode, resultCode, data);
            }
            return;
        }
        EventCommand command;
        // Only the request codes listed here map to a login command, and two of them both give
        // GOOGLE_LOGIN; any other code returns without posting.
        switch (requestCode) {
            case 32973:
                command = EventCommand.WEIBO_LOGIN;
                break;
            case 140:
                command = EventCommand.TWITTER_LOGIN;
                break;
            case 111:
            case 2001:
                command = EventCommand.GOOGLE_LOGIN;
                break;
            case 3941:
                command = EventCommand.MIXI_LOGIN;
                break;
            case 64206:
                command = EventCommand.FACEBOOK_SESSION_CALL;
                break;
            default:
                return;
        }
        AppEvent event = new AppEvent(command);
        // Handlers get a copy of data, or an empty intent when data is null, so the extras added
        // next can always be written without changing the original.
        event.intent = data == null ? new Intent() : new Intent(data);
        event.intent.putExtra("requestCode", requestCode);
        event.intent.putExtra("resultCode", resultCode);
        event.requestCode = requestCode;
        // On RESULT_OK the token is read from the SDK's current AccessToken; any other result
        // code, errors included, is reported as a cancelled login through event.exception.
        if (command == EventCommand.FACEBOOK_SESSION_CALL) {
            if (resultCode == RESULT_OK) {
                event.fbAccessToken = AccessToken.getCurrentAccessToken();
            } else {
                event.exception = new Exception("Facebook login cancelled");
            }
        }
        EventBus.getDefault().post(event);
    }
}
