/* Stand-in for the Facebook SDK's graph response (not served), under its shipped short name. */
package com.facebook;

import org.json.JSONObject;

public class ae {
    private final JSONObject json;

    ae(JSONObject json) {
        this.json = json;
    }

    public JSONObject getJSONObject() {
        return json;
    }
}
