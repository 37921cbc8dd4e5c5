/* Stand-in for the Twitter SDK's entry point (not served), under its shipped short name: holds the session manager. */
package com.twitter.sdk.android;

import com.twitter.sdk.android.core.ab;

public final class a_2 {
    private static final SessionManager sessionManager = new SessionManager();

    private a_2() {
    }

    public static SessionManager getSessionManager() {
        return sessionManager;
    }

    public static final class SessionManager {
        private ab activeSession;

        public ab getActiveSession() {
            return activeSession;
        }

        public void setActiveSession(ab session) {
            activeSession = session;
        }
    }
}
