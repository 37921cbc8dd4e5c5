/* Stand-in for the Sina Weibo SDK's request listener (not served), under its shipped short name. */
package com.sina.weibo.sdk.net;

public interface f {
    void onComplete(String response);

    void onWeiboException(Exception e);
}
