/*
 * Stand-in for the mixi SDK (not served; no sign-in service is reached): authorize opens the
 * authorisation step for the given request code; its OK result connects the account that the
 * settings wiso.mixi.id and wiso.mixi.name give, whose profile requestPeople answers on the main
 * looper as the people API's JSON.
 */
package jp.mixi.android.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class MixiContainer {
    public interface PeopleListener {
        void onComplete(String json);

        void onError(Exception e);
    }

    private boolean connected;

    public void authorize(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent("jp.mixi.android.sdk.AUTHORIZE"), requestCode);
    }

    public boolean authorizeCallback(int resultCode, Intent data) {
        connected = resultCode == Activity.RESULT_OK;
        return connected;
    }

    public void requestPeople(final PeopleListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!connected) {
                    listener.onError(new IllegalStateException("not authorized"));
                    return;
                }
                try {
                    listener.onComplete(new JSONObject().put("entry", new JSONObject()
                            .put("id", System.getProperty("wiso.mixi.id", "mx5000001"))
                            .put("displayName", System.getProperty("wiso.mixi.name", "mixi User"))).toString());
                } catch (JSONException e) {
                    listener.onError(e);
                }
            }
        });
    }
}
