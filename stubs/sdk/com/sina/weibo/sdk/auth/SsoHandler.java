/*
 * Stand-in for the Sina Weibo SDK's single sign-on (no sign-in service is reached): authorize
 * opens the authorisation step with request code 32973; its OK result issues a token for the
 * account that the settings wiso.weibo.id and wiso.weibo.name give.
 */
package com.sina.weibo.sdk.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class SsoHandler {
    public static final int REQUEST_CODE_SSO_AUTH = 32973;
    private static final Set<String> issued = new HashSet<>();
    private final Activity activity;
    private WeiboAuthListener listener;

    public SsoHandler(Activity activity) {
        this.activity = activity;
    }

    public static String accountId() {
        return System.getProperty("wiso.weibo.id", "3000001");
    }

    public static String accountName() {
        return System.getProperty("wiso.weibo.name", "Weibo User");
    }

    public static synchronized boolean isIssued(String token) {
        return issued.contains(token);
    }

    public void authorize(WeiboAuthListener listener) {
        this.listener = listener;
        activity.startActivityForResult(new Intent("com.sina.weibo.sdk.action.ACTION_SDK_REQ_ACTIVITY"), REQUEST_CODE_SSO_AUTH);
    }

    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE_SSO_AUTH || listener == null) {
            return;
        }
        if (resultCode != Activity.RESULT_OK) {
            listener.onCancel();
            return;
        }
        String token = UUID.randomUUID().toString();
        synchronized (SsoHandler.class) {
            issued.add(token);
        }
        Bundle values = new Bundle();
        values.putString("uid", accountId());
        values.putString("access_token", token);
        listener.onComplete(values);
    }
}
