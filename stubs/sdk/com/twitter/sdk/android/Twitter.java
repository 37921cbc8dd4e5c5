/* Stand-in for the Twitter SDK's entry point (not served): holds the session manager. */
package com.twitter.sdk.android;

import com.twitter.sdk.android.core.TwitterSession;

public final class Twitter {
    private static final SessionManager sessionManager = new SessionManager();

    private Twitter() {
    }

    public static SessionManager getSessionManager() {
        return sessionManager;
    }

    public static final class SessionManager {
        private TwitterSession activeSession;

        public TwitterSession getActiveSession() {
            return activeSession;
        }

        public void setActiveSession(TwitterSession session) {
            activeSession = session;
        }
    }
}
