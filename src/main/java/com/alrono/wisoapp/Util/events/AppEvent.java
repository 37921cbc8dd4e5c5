/*
 * A mutable message posted on the event bus, whose command says which of its public fields matter.
 * The constructors set only the command and, optionally, the next fragment and class name; every
 * other field stays null or zero until the sender fills it. GoogleLogin, for example, posts one
 * with REQUEST_GET_ACCOUNT_PERMISSION and permissionListener set. It reads "requestCode" and
 * "resultCode" extras from intent when an activity result comes back.
 */
package com.alrono.wisoapp.Util.events;

import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;

import com.alrono.wisoapp.Util.PermissionResultListener;
import com.facebook.AccessToken;
import com.google.android.gms.common.ConnectionResult;

/**
 * Event posted on the event bus.
 *
 * @param <T> type of the next fragment
 */
public class AppEvent<T> {
    /**
     * Values for statusType.
     */
    public static final int STATUS_TYPE_NETWORK=0;
    public static final int STATUS_TYPE_LOCATION=1;
    public static final int STATUS_TYPE_RECORD=2;

    public EventCommand command;
    public T nextFragment;
    public String className;

    public AccessToken fbAccessToken;
    public String userInfo;
    public String originalClassName;
    public String deviceName;
    public String deviceMac;
    public int deviceBattery;
    public String deviceSignal;
    public String serialNumber;
    public Exception exception;
    public ConnectionResult result;
    public String positiveButton;
    public String negativeButton;
    public String description;
    public DialogInterface.OnClickListener listener;
    public Activity activity;
    public String firmwareRevision;
    public String buttonText;
    public int record_status;

    public AppEvent(EventCommand command) {
        this.command = command;
    }

    public AppEvent(EventCommand command, T nextFragment, String className) {
        this.command = command;
        this.nextFragment = nextFragment;
        this.className = className;
    }

    public int containerId;
    public Intent intent;
    public int requestCode;

    public PermissionResultListener permissionListener;

    public int statusType;
}
