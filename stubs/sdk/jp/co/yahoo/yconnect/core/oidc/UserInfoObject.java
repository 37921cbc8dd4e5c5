/* Stand-in for the Yahoo! JAPAN YConnect SDK's user info (not served); toString gives its JSON. */
package jp.co.yahoo.yconnect.core.oidc;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoObject {
    private final String userId;
    private final String name;

    public UserInfoObject(String userId, String name) {
        this.userId = userId;
        this.name = name;
    }

    @Override
    public String toString() {
        try {
            return new JSONObject().put("user_id", userId).put("name", name).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
