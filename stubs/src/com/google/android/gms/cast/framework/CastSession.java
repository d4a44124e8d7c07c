// Stand-in for the Google Cast SDK class of this name, written for this app with only the members
// the app calls. The session owns a RemoteMediaClient only while it is connected.
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.internal.Preconditions;

public class CastSession extends Session {
    private RemoteMediaClient remoteMediaClient;

    CastSession(String sessionId) {
        super(sessionId);
    }

    /** Null until the session is connected and again after it ended, as in the real SDK. */
    public RemoteMediaClient getRemoteMediaClient() {
        Preconditions.checkMainThread("Must be called from the main thread.");
        return remoteMediaClient;
    }

    /** Connects to the receiver; a receiver that kept playing hands its media state over. */
    void connect(RemoteMediaClient receiverKeptPlaying) {
        remoteMediaClient = new RemoteMediaClient(receiverKeptPlaying);
        setConnected(true);
    }

    /**
     * Detaches from the receiver and returns the client whose media keeps running on the
     * receiver, or null when casting was stopped.
     */
    RemoteMediaClient disconnect(boolean stopCasting) {
        RemoteMediaClient client = remoteMediaClient;
        remoteMediaClient = null;
        setConnected(false);
        if (client == null) {
            return null;
        }
        client.simulatedDetach(stopCasting);
        return stopCasting ? null : client;
    }
}
