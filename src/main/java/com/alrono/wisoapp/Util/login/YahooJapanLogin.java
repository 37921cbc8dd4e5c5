package com.alrono.wisoapp.Util.login;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

import jp.co.yahoo.yconnect.YConnectExplicit;

/**
 * Yahoo! JAPAN sign-in: starts the YConnect authorization, which comes back to
 * YConnectExplicitActivity; the user info it fetches is handed back here to report the account.
 */
public class YahooJapanLogin extends SnsLoginBase {
    static final String CLIENT_ID = "YOUR_YAHOO_CLIENT_ID";
    static final String REDIRECT_URI = "yj-wiso://callback";

    private final Activity activity;
    private final LoginCallback listener;

    public YahooJapanLogin(Activity activity, LoginCallback listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public void signIn() {
        String state = UUID.randomUUID().toString();
        String codeVerifier = UUID.randomUUID().toString() + UUID.randomUUID().toString();
        activity.getSharedPreferences("yconnect", Activity.MODE_PRIVATE).edit()
                .putString("state", state).putString("code_verifier", codeVerifier).commit();
        YConnectExplicit.getInstance().requestAuthorization(activity, CLIENT_ID, REDIRECT_URI, state, codeVerifier);
    }

    /**
     * userInfo is the JSON of the user info; its user_id gets a "@yahoojp" suffix.
     */
    public void parseYahooJapanUserInfo(String userInfo) {
        try {
            JSONObject info = new JSONObject(userInfo);
            listener.success(info.getString("user_id") + "@yahoojp", info.getString("name"));
        } catch (JSONException | NullPointerException e) {
            listener.failure();
        }
    }
}
