// Stand-in for the Google Cast SDK class of this name, written for this app with only the members
// the app calls.
package com.google.android.gms.cast.framework;

import com.google.android.gms.common.internal.Preconditions;

public abstract class Session {
    private final String sessionId;
    private boolean connected;

    Session(String sessionId) {
        this.sessionId = sessionId;
    }

    public final String getSessionId() {
        return sessionId;
    }

    public boolean isConnected() {
        Preconditions.checkMainThread("Must be called from the main thread.");
        return connected;
    }

    void setConnected(boolean connected) {
        this.connected = connected;
    }
}
