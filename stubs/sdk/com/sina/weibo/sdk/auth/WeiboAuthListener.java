/* Stand-in for the Sina Weibo SDK (not served): receives the result of an authorisation. */
package com.sina.weibo.sdk.auth;

import android.os.Bundle;

public interface WeiboAuthListener {
    void onComplete(Bundle values);

    void onWeiboException(Exception e);

    void onCancel();
}
