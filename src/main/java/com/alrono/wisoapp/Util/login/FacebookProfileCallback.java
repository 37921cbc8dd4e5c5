package com.alrono.wisoapp.Util.login;

import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is the callback from facebook. After called it logout immediately.
 */
class FacebookProfileCallback implements GraphRequest.GraphJSONObjectCallback {

    final FacebookLogin facebookLogin;

    FacebookProfileCallback(FacebookLogin facebookLogin) {
        this.facebookLogin = facebookLogin;
    }

    /**
     * Runs the listener first and the logout call after it, on success and on a failed or
     * unreadable profile.
     */
    @Override
    public void onCompleted(JSONObject jsonObject, GraphResponse graphResponse) {
        try {
            // A failed request (network error, invalid token) gives no object.
            if (jsonObject == null) throw new JSONException("no profile");
            // User ids get an "@facebook" suffix, e.g. id 123 becomes "123@facebook", which keeps
            // them apart from "@twitter" ids.
            String userId = jsonObject.getString("id") + "@facebook";
            String name = jsonObject.getString("name");
            facebookLogin.listener.success(userId, name);
        } catch (JSONException e) {
            e.printStackTrace();
            facebookLogin.listener.failure();
        }
        LoginManager.getInstance().logOut();
    }
}
