/*
 * Stand-in for the Sina Weibo SDK's request runner (no sign-in service is reached): answers
 * users/show for the token the stand-in's sign-in issued, with the account that the settings
 * wiso.weibo.id and wiso.weibo.name give; any other request fails. Answers come on the main looper.
 */
package com.sina.weibo.sdk.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.SsoHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class AsyncWeiboRunner {
    public AsyncWeiboRunner(Context context) {
    }

    public void requestAsync(final String url, final WeiboParameters params, final String httpMethod, final RequestListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String uid = params.get("uid");
                if (!url.endsWith("/users/show.json") || !"GET".equals(httpMethod)
                        || !SsoHandler.isIssued(params.get("access_token")) || !SsoHandler.accountId().equals(uid)) {
                    listener.onWeiboException(new Exception("request refused: " + url));
                    return;
                }
                try {
                    JSONObject user = new JSONObject();
                    user.put("idstr", uid);
                    user.put("screen_name", SsoHandler.accountName());
                    listener.onComplete(user.toString());
                } catch (JSONException e) {
                    listener.onWeiboException(e);
                }
            }
        });
    }
}
