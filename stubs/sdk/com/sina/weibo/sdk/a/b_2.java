/* Stand-in for the Sina Weibo SDK's access token (not served), under its shipped short name. */
package com.sina.weibo.sdk.a;

import android.os.Bundle;

public class b_2 {
    private final String uid;
    private final String token;

    public b_2(String uid, String token) {
        this.uid = uid;
        this.token = token;
    }

    public static b_2 parseAccessToken(Bundle values) {
        if (values == null || values.getString("access_token") == null) {
            return null;
        }
        return new b_2(values.getString("uid"), values.getString("access_token"));
    }

    public String getUid() {
        return uid;
    }

    public String getToken() {
        return token;
    }

    public boolean isSessionValid() {
        return token != null && token.length() > 0;
    }
}
