package com.alrono.wisoapp.Util.login;

import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.ab;
import com.twitter.sdk.android.core.f;
import com.twitter.sdk.android.core.s;
import com.twitter.sdk.android.core.z;

/**
 * Callback from the Twitter login; reports the active session's user to the listener.
 */
class TwitterCallback extends f<ab> {
    final TwitterLogin owner;

    TwitterCallback(TwitterLogin owner) {
        this.owner = owner;
    }

    @Override
    public void failure(z e) {
        owner.listener.failure();
    }

    @Override
    public void success(s<ab> result) {
        ab session = com.twitter.sdk.android.a_2.getSessionManager().getActiveSession();
        TwitterAuthToken token = session.getAuthToken();
        String userId = session.getUserId() + "@twitter";
        String name = result.a.getUserName();
        owner.listener.success(userId, name);
    }
}
