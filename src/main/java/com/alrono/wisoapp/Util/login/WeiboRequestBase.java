/*
 * Base for Weibo API calls that holds a context, app key and OAuth token. Subclasses call
 * requestAsync, which adds the token to the parameters and sends the request through a new
 * AsyncWeiboRunner that reports to the listener.
 */
package com.alrono.wisoapp.Util.login;

import android.content.Context;
import android.text.TextUtils;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.net.AsyncWeiboRunner;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.net.WeiboParameters;
import com.sina.weibo.sdk.utils.LogUtil;

public abstract class WeiboRequestBase {
    private final static String TAG = WeiboRequestBase.class.getName();
    protected Oauth2AccessToken accessToken;

    protected String appKey;

    protected Context context;

    public WeiboRequestBase(Context context, String appKey, Oauth2AccessToken accessToken) {
        this.context = context;
        this.appKey = appKey;
        this.accessToken = accessToken;
    }


    protected void requestAsync(final String url, final WeiboParameters params,
                                final String httpMethod, final RequestListener listener) {
        // Any null or empty argument is logged, and the method returns without calling the
        // listener, so the caller never hears back.
        if (accessToken == null || TextUtils.isEmpty(url)
                || params == null || TextUtils.isEmpty(httpMethod) || listener == null) {
            LogUtil.e(TAG, "Argument error!");
            return;
        }

        // Writes into the caller's parameter object, so reusing it carries the token along.
        params.put("access_token", accessToken.getToken());

        AsyncWeiboRunner asyncRunner = new AsyncWeiboRunner(context);
        asyncRunner.requestAsync(url, params, httpMethod, listener);
    }
}
