package com.twitter.sdk.android.core;

/** Stand-in for Twitter Kit's SessionManager: the active session, set by an authorization. */
public class SessionManager {
    /**
     * Kept only in memory; Twitter Kit persists sessions across launches.
     */
    private volatile TwitterSession activeSession;

    public TwitterSession getActiveSession() {
        return activeSession;
    }

    public void setActiveSession(TwitterSession session) {
        activeSession = session;
    }
}
