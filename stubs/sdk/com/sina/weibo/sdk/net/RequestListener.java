/* Stand-in for the Sina Weibo SDK's request listener (not served). */
package com.sina.weibo.sdk.net;

public interface RequestListener {
    void onComplete(String response);

    void onWeiboException(Exception e);
}
