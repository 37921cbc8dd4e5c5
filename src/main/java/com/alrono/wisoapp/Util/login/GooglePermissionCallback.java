/*
 * Finishes a Google login once the account permission is granted. Only request code 103 with a
 * granted first result calls loginWithGoogle. A denial, an empty result or another code does
 * nothing, and no failure reaches the listener.
 */
package com.alrono.wisoapp.Util.login;

import android.content.pm.PackageManager;

import com.alrono.wisoapp.Util.PermissionResultListener;

class GooglePermissionCallback implements PermissionResultListener {
    final GoogleLogin googleLogin;

    GooglePermissionCallback(GoogleLogin googleLogin) {
        this.googleLogin = googleLogin;
    }

    @Override
    public void onPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 103) {
            if (grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    googleLogin.loginWithGoogle();
                }
            }
        }
    }
}
