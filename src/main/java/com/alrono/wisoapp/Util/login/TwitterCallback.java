/*
 * On success the user ID comes from the active session, not from the result, with "@twitter"
 * appended, while the name comes from the result. A failure just calls the owner's listener.
 */
package com.alrono.wisoapp.Util.login;

import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

/**
 * Callback from the Twitter login; reports the active session's user to the listener.
 */
class TwitterCallback extends Callback<TwitterSession> {
    final TwitterLogin owner;

    TwitterCallback(TwitterLogin owner) {
        this.owner = owner;
    }

    @Override
    public void failure(TwitterException e) {
        owner.listener.failure();
    }

    @Override
    public void success(Result<TwitterSession> result) {
        TwitterSession session = Twitter.getSessionManager().getActiveSession();
        TwitterAuthToken token = session.getAuthToken();
        // For example, user ID 12345 becomes "12345@twitter", like the "@facebook" suffix on
        // Facebook IDs.
        String userId = session.getUserId() + "@twitter";
        String name = result.data.getUserName();
        owner.listener.success(userId, name);
    }
}
