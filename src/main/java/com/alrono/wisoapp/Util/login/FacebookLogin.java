/*
 * Starts a Facebook sign-in. With no current token, or one lacking public_profile, it launches the
 * login flow. With a token that has public_profile, it asks the Graph API for id, name and email,
 * and FacebookProfileCallback reports the result to the listener. onSessionStateChange ignores its
 * arguments and just requests the profile.
 */
package com.alrono.wisoapp.Util.login;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;

import java.util.Arrays;

public class FacebookLogin extends SnsLoginBase {
    private Activity activity;
    /**
     * Package-private so FacebookProfileCallback can report through it.
     */
    LoginCallback listener;

    public FacebookLogin(Activity activity, LoginCallback listener) {
        this.activity = activity;
        this.listener = listener;
    }

    private void requestProfile() {
        GraphRequest graphRequest = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), new FacebookProfileCallback(this));
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,name,email");
        graphRequest.setParameters(parameters);
        // Runs off the calling thread; the reply arrives in FacebookProfileCallback.onCompleted.
        graphRequest.executeAsync();
    }

    private boolean hasPublicProfilePermission() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        return token != null && token.getPermissions().contains("public_profile");
    }

    public void onSessionStateChange(AccessToken token, Exception exception) {
        requestProfile();
    }

    public void signIn() {
        if (AccessToken.getCurrentAccessToken() == null) {
            LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile,email"));
        } else if (hasPublicProfilePermission()) {
            requestProfile();
        } else {
            LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile,email"));
        }
    }
}
