/*
 * Stand-in for the Twitter SDK's login button (not served; no sign-in service is reached): a click
 * opens the authorisation step with request code 140; its OK result signs in the account that the
 * settings wiso.twitter.id and wiso.twitter.name give.
 */
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterLoginButton extends Button {
    public static final int REQUEST_CODE = 140;
    private Callback<TwitterSession> callback;

    public TwitterLoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Context c = getContext();
                while (!(c instanceof Activity) && c instanceof ContextWrapper) {
                    c = ((ContextWrapper) c).getBaseContext();
                }
                if (c instanceof Activity) {
                    ((Activity) c).startActivityForResult(new Intent("com.twitter.sdk.android.AUTHORIZE"), REQUEST_CODE);
                }
            }
        });
    }

    public void setCallback(Callback<TwitterSession> callback) {
        this.callback = callback;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE || callback == null) {
            return;
        }
        if (resultCode == Activity.RESULT_OK) {
            // Token and secret are the fixed strings token and secret here, where the real SDK
            // gets them from Twitter's OAuth exchange.
            TwitterSession session = new TwitterSession(new TwitterAuthToken("token", "secret"),
                    Long.parseLong(System.getProperty("wiso.twitter.id", "2000001")),
                    System.getProperty("wiso.twitter.name", "TwitterUser"));
            Twitter.getSessionManager().setActiveSession(session);
            callback.success(new Result<>(session));
        } else {
            callback.failure(new TwitterException("Authorization failed"));
        }
    }
}
