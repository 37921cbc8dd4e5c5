/* Stand-in for the Facebook SDK's "me" request callback (not served), under its shipped short name. */
package com.facebook;

import org.json.JSONObject;

public interface w {
    void onCompleted(JSONObject object, ae response);
}
