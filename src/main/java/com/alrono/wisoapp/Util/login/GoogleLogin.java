/*
 * Signs in with Google+ through a GoogleApiClient. signIn marks a pending request and connects.
 * Once connected, the account is reported, unless API 23+ lacks GET_ACCOUNTS; then a
 * permission-request event is posted whose GooglePermissionCallback finishes the login on grant. A
 * connection failure that has a resolution launches it with request code 111, and the host must
 * pass the outcome to handleActivityResult, which reconnects on success.
 */
package com.alrono.wisoapp.Util.login;

import android.Manifest;
import android.app.Activity;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.alrono.wisoapp.Util.EventPayload;
import com.alrono.wisoapp.Util.EventType;
import com.alrono.wisoapp.Util.events.AppEvent;
import com.alrono.wisoapp.Util.events.EventCommand;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;

import de.greenrobot.event.EventBus;

public class GoogleLogin extends SnsLoginBase implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    private LoginCallback listener;
    private GoogleApiClient apiClient;
    /**
     * True from signIn until a login is reported or the sign-in result is canceled; onConnected
     * only logs in while it is set.
     */
    private boolean signInRequested;
    private Activity activity;
    /**
     * Set while a resolution is open or after an unresolvable failure, so only one resolution
     * starts; cleared by signIn and by a request-111 result.
     */
    private boolean resolving;

    public GoogleLogin(Activity activity, LoginCallback listener) {
        this.listener = listener;
        this.activity = activity;
        apiClient = new GoogleApiClient.Builder(activity)
                .addApi(Plus.API)
                .addScope(Plus.SCOPE_PLUS_LOGIN)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
    }

    private void requestAccountPermission() {
        AppEvent event = new AppEvent(EventCommand.REQUEST_GET_ACCOUNT_PERMISSION);
        event.permissionListener = new GooglePermissionCallback(this);
        EventBus.getDefault().post(event);
    }

    private boolean hasPermission(String permission) {
        // Below API 23 this returns false without calling checkSelfPermission, which exists only
        // from that level.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public void handleActivityResult(AppEvent event) {
        // Codes arrive as intent extras; a missing requestCode reads as -1 and takes the else
        // branch.
        int requestCode = event.intent.getIntExtra("requestCode", -1);
        if (requestCode == 111) {
            resolving = false;
            // A missing resultCode defaults to -1, the value of RESULT_OK, so it counts as
            // success. A canceled resolution (0) only clears resolving and leaves signInRequested
            // set.
            int resultCode = event.intent.getIntExtra("resultCode", -1);
            if (resultCode == Activity.RESULT_OK) {
                if (!apiClient.isConnecting() && !apiClient.isConnected()) {
                    apiClient.connect();
                }
            }
        } else {
            int resultCode = event.intent.getIntExtra("resultCode", 0);
            // -1 is RESULT_OK. Here a missing extra defaults to 0, RESULT_CANCELED, and so clears
            // signInRequested.
            if (resultCode == -1) {
                if (!apiClient.isConnected() && !apiClient.isConnecting()) {
                    apiClient.connect();
                }
                EventBus.getDefault().post(new EventPayload(EventType.LOGIN_SNS, "google plus"));
            } else {
                signInRequested = false;
            }
        }
    }

    public void loginWithGoogle() {
        Person person = Plus.PeopleApi.getCurrentPerson(apiClient);
        String personName = (person != null) ?
                person.getDisplayName() :
                "unknown person";
        // The account name serves as user ID. Clearing signInRequested stops a later reconnect,
        // such as from onConnectionSuspended, from reporting the login again.
        listener.success(Plus.AccountApi.getAccountName(apiClient), personName);
        signInRequested = false;
    }

    @Override
    public void onConnected(Bundle bundle) {
        if (signInRequested) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (hasPermission(Manifest.permission.GET_ACCOUNTS)) {
                    loginWithGoogle();
                } else {
                    requestAccountPermission();
                }
            } else {
                loginWithGoogle();
            }
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        if (!resolving) {
            if (result.hasResolution()) {
                try {
                    resolving = true;
                    result.startResolutionForResult(activity, 111);
                } catch (IntentSender.SendIntentException e) {
                    // If the resolution intent cannot be sent, the connection is simply retried,
                    // and its failure is handled again.
                    resolving = false;
                    apiClient.connect();
                }
            } else {
                // With no resolution, failure is reported once and resolving stays true, so later
                // failures stay silent until the next signIn.
                resolving = true;
                listener.failure();
            }
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        apiClient.connect();
    }

    public void signIn() {
        signInRequested = true;
        resolving = false;
        // When already connected, onConnected will not fire again, so the permission check and
        // login run here.
        if (!apiClient.isConnected()) {
            apiClient.connect();
        } else {
            if (hasPermission(Manifest.permission.GET_ACCOUNTS)) {
                loginWithGoogle();
            } else {
                requestAccountPermission();
            }
        }
    }

    public void signOut() {
        if (apiClient.isConnected()) {
            Plus.AccountApi.clearDefaultAccount(apiClient);
            apiClient.disconnect();
        }
    }
}
