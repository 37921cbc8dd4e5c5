/* Stand-in for the Sina Weibo SDK's log helper (not served), under its shipped short name. */
package com.sina.weibo.sdk.c;

import android.util.Log;

public final class g {
    private g() {
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }
}
