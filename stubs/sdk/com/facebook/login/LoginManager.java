/*
 * Stand-in for the Facebook SDK's login manager (not served; no sign-in service is reached):
 * a login grants the asked permissions to the account that wiso.facebook.id names and returns to
 * the activity as the SDK's login activity does, with request code 64206.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class LoginManager {
    public static final int LOGIN_REQUEST_CODE = 64206;
    private static final LoginManager instance = new LoginManager();

    public static LoginManager getInstance() {
        return instance;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Set<String> granted = new HashSet<>();
        for (String permission : permissions) {
            granted.addAll(Arrays.asList(permission.split(",")));
        }
        AccessToken.setCurrentAccessToken(new AccessToken(System.getProperty("wiso.facebook.id", "1000001"), granted));
        activity.startActivityForResult(new Intent("com.facebook.LOGIN"), LOGIN_REQUEST_CODE);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
