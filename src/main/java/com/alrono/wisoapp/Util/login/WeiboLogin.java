/*
 * Runs Weibo sign-in through the SDK's SsoHandler. signIn starts authorization, and the caller
 * must hand the activity result to authorize so that the SDK calls back the listener here. A valid
 * token leads to a users/show GET for the token's uid, whose reply gives the account "idstr@weibo"
 * and the screen name. A cancel, an SDK error, an invalid token, a request error and a missing
 * field all end in listener.failure.
 */
package com.alrono.wisoapp.Util.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.SsoHandler;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.net.WeiboParameters;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Weibo sign-in: authorizes through the Weibo SDK, then reads the user's profile and reports
 * "uid@weibo" and the screen name.
 */
public class WeiboLogin extends SnsLoginBase {
    private static final String APP_KEY = "YOUR_WEIBO_APP_KEY";
    private static final String USERS_SHOW_URL = "https://api.weibo.com/2/users/show.json";

    private final Activity activity;
    private final LoginCallback listener;
    /**
     * The same SsoHandler must start the authorization and receive its result, so one WeiboLogin
     * object serves both calls.
     */
    private final SsoHandler ssoHandler;

    public WeiboLogin(Activity activity, LoginCallback listener) {
        this.activity = activity;
        this.listener = listener;
        this.ssoHandler = new SsoHandler(activity);
    }

    public void signIn() {
        ssoHandler.authorize(new WeiboAuthListener() {
            @Override
            public void onComplete(Bundle values) {
                Oauth2AccessToken token = Oauth2AccessToken.parseAccessToken(values);
                // A null token, or one whose session is no longer valid, fails without a profile
                // request.
                if (token == null || !token.isSessionValid()) {
                    listener.failure();
                    return;
                }
                new UsersRequest(activity, token).show(token.getUid());
            }

            @Override
            public void onWeiboException(Exception e) {
                listener.failure();
            }

            @Override
            public void onCancel() {
                listener.failure();
            }
        });
    }

    /**
     * Hands the authorization activity's result to the SDK.
     */
    public void authorize(int requestCode, int resultCode, Intent data) {
        ssoHandler.authorizeCallBack(requestCode, resultCode, data);
    }

    /**
     * An inner class, so its callbacks can reach the outer listener.
     */
    private class UsersRequest extends WeiboRequestBase {
        UsersRequest(Context context, Oauth2AccessToken token) {
            super(context, APP_KEY, token);
        }

        void show(String uid) {
            WeiboParameters params = new WeiboParameters();
            params.put("uid", uid);
            requestAsync(USERS_SHOW_URL, params, "GET", new RequestListener() {
                @Override
                public void onComplete(String response) {
                    try {
                        JSONObject user = new JSONObject(response);
                        // getString throws JSONException when idstr or screen_name is missing, and
                        // that reports failure.
                        listener.success(user.getString("idstr") + "@weibo", user.getString("screen_name"));
                    } catch (JSONException e) {
                        listener.failure();
                    }
                }

                @Override
                public void onWeiboException(Exception e) {
                    listener.failure();
                }
            });
        }
    }
}
