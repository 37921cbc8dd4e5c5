/*
 * Drives Twitter sign-in through a TwitterLoginButton: the constructor installs a TwitterCallback
 * on it, and signIn simulates a tap to start the flow. The host activity must forward
 * onActivityResult to handleActivityResult so the button can finish the login and fire the
 * callback.
 */
package com.alrono.wisoapp.Util.login;

import android.app.Activity;
import android.content.Intent;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;

public class TwitterLogin extends SnsLoginBase {

    private Activity activity;
    private TwitterLoginButton loginButton;
    LoginCallback listener;

    public TwitterLogin(Activity activity, LoginCallback listener, TwitterLoginButton loginButton) {
        this.activity = activity;
        this.loginButton = loginButton;
        this.listener = listener;
        loginButton.setCallback(getTwitterCallback());
    }


    /**
     * Each call builds a new callback; the constructor uses it once.
     */
    public Callback<TwitterSession> getTwitterCallback() {
        return new TwitterCallback(this);
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        loginButton.onActivityResult(requestCode, resultCode, data);
    }

    public void signIn() {
        loginButton.performClick();
    }

}
