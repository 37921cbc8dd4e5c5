/* Stand-in for the Yahoo! JAPAN YConnect SDK's user info (not served), under its shipped short name; toString gives its JSON. */
package a.a.a.a.a.d;

import org.json.JSONException;
import org.json.JSONObject;

public class c_2 {
    private final String userId;
    private final String name;

    public c_2(String userId, String name) {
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
