/*
 * Trades an authorization code and its code verifier for Yahoo tokens on a background thread
 * through the shared YConnectExplicit instance. The access and refresh tokens are saved encrypted
 * in the private "yconnect" preferences. It then fetches user info and passes its string form to
 * the listener. If the token step throws an invalid-token error, the saved refresh token gets new
 * tokens and user info is asked for again. A failed path ends with the listener receiving null.
 * setListener must be called before the task runs, because every path calls the listener without a
 * null check.
 */
package com.alrono.wisoapp.Util;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;

import jp.co.yahoo.yconnect.YConnectExplicit;
import jp.co.yahoo.yconnect.core.api.ApiClientException;
import jp.co.yahoo.yconnect.core.oauth2.TokenException;
import jp.co.yahoo.yconnect.core.oidc.UserInfoObject;

public class YahooTokenTask extends AsyncTask<String, Integer, Long> {
    private Activity activity;
    private String consumerKey;
    private String authCode;
    private String codeVerifier;
    private Handler handler;
    private YConnectExplicitActivity listener;

    public YahooTokenTask(Activity app, String authorizationCode, String cv) {
        activity = app;
        consumerKey = "YOUR_YAHOO_CLIENT_ID";
        authCode = authorizationCode;
        codeVerifier = cv;
        handler = new Handler();
    }

    /**
     * The listener is called from here, so it runs on the worker thread, not the UI thread.
     */
    @Override
    protected Long doInBackground(String... params) {
        YConnectExplicit connectClient;
        // The refresh branch below reads the refresh token back from this same preferences file.
        final SharedPreferences sharedPreferences = activity.getSharedPreferences("yconnect", Activity.MODE_PRIVATE);
        connectClient = YConnectExplicit.getInstance();
        String accessTokenStr = null;
        String refreshTokenStr = null;
        try {

            connectClient.requestToken(authCode, codeVerifier, consumerKey);

            //Get AccessToken
            accessTokenStr = connectClient.getAccessToken();
            connectClient.getAccessTokenExpiration();
            refreshTokenStr = connectClient.getRefreshToken();
            connectClient.getIdToken();

            try {
                // The plain "access_token" and "refresh_token" entries are removed so only the
                // encrypted copies remain. A failure here is only logged, and the task still goes
                // on to the user-info call.
                sharedPreferences.edit()
                        .remove("access_token")
                        .remove("refresh_token")
                        .putString("encryption_yahoo_access_token", DateKeyUtils.encryptKey(EncryptedPrefs.encryptionKey, accessTokenStr))
                        .putString("encryption_yahoo_refresh_token", DateKeyUtils.encryptKey(EncryptedPrefs.encryptionKey, refreshTokenStr))
                        .commit();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The token is read back from preferences through EncryptedPrefs, using the plain and
            // encrypted keys, rather than taken from accessTokenStr.
            connectClient.requestUserInfo(EncryptedPrefs.getEncryptedString(sharedPreferences, "access_token", "encryption_yahoo_access_token", null));

            UserInfoObject userinfo = connectClient.getUserInfoObject();
            listener.onTaskCompleted(userinfo.toString());
            // Every path returns 1, so success and failure differ only in whether the listener
            // gets a string or null.
            return 1L;

        } catch (TokenException e) {
            // Only an invalid-token error triggers a refresh, and a refresh that succeeds asks
            // for the user info again. Every other error ends in a failed sign-in for the listener.
            if (e.isInvalidToken()) {
                try {
                    //refresh
                    String refreshToken = EncryptedPrefs.getEncryptedString(sharedPreferences, "refresh_token", "encryption_yahoo_refresh_token", null);
                    // The new access token and the refresh token the server now gives are saved
                    // encrypted, with their plain keys removed.
                    connectClient.refreshToken(refreshToken, consumerKey);
                    accessTokenStr = connectClient.getAccessToken();
                    refreshTokenStr = connectClient.getRefreshToken();

                    //Keep only the encrypted tokens
                    sharedPreferences.edit()
                            .remove("access_token")
                            .remove("refresh_token")
                            .putString("encryption_yahoo_access_token", DateKeyUtils.encryptKey(EncryptedPrefs.encryptionKey, accessTokenStr))
                            .putString("encryption_yahoo_refresh_token", DateKeyUtils.encryptKey(EncryptedPrefs.encryptionKey, refreshTokenStr))
                            .commit();

                    // Here the fresh token is passed directly instead of being read back from
                    // preferences.
                    connectClient.requestUserInfo(accessTokenStr);
                    listener.onTaskCompleted(connectClient.getUserInfoObject().toString());
                    return 1L;
                } catch (Exception e1) {
                    // A failed refresh is logged and falls through to the null report below.
                    e1.printStackTrace();
                }
            }
            e.printStackTrace();
        } catch (ApiClientException e) {
            e.printStackTrace();
        } catch (a.a.a.a.a.d.a_2 e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached after any caught exception, including a failed refresh; null tells the listener
        // that sign-in failed.
        listener.onTaskCompleted(null);
        return 1L;
    }

    public void setListener(YConnectExplicitActivity context) {
        this.listener = context;
    }
}
