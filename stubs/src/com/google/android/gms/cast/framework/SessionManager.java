// Stand-in for the Google Cast SDK class of this name, written for this app with only the members
// the app calls. Sessions are started and ended by SimulatedReceiver (or endCurrentSession); each
// step is posted to the main thread and notifies listeners there, in order.
package com.google.android.gms.cast.framework;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.internal.Preconditions;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SessionManager {
    /** CastStatusCodes.CANCELED, reported when a session is ended before it finished starting. */
    private static final int STATUS_CANCELED = 2002;

    private final CastContext castContext;
    private final List<SessionManagerListener<Session>> listeners = new CopyOnWriteArrayList<>();
    private CastSession currentSession;
    /** Media left running on the receiver by endCurrentSession(false); resumed on next connect. */
    private RemoteMediaClient receiverKeptPlaying;
    private int sessionCount;

    SessionManager(CastContext castContext) {
        this.castContext = castContext;
    }

    public CastSession getCurrentCastSession() {
        Preconditions.checkMainThread("Must be called from the main thread.");
        return currentSession;
    }

    /** Ends the session; with stopCasting the receiver stops its media, else it keeps playing. */
    public void endCurrentSession(boolean stopCasting) {
        Preconditions.checkMainThread("Must be called from the main thread.");
        endSession(stopCasting);
    }

    /** Like the real SDK, a listener added twice is called twice. */
    public void addSessionManagerListener(SessionManagerListener<Session> listener) {
        Preconditions.checkMainThread("Must be called from the main thread.");
        if (listener == null) {
            throw new NullPointerException("listener");
        }
        listeners.add(listener);
    }

    public void removeSessionManagerListener(SessionManagerListener<Session> listener) {
        Preconditions.checkMainThread("Must be called from the main thread.");
        while (listeners.remove(listener)) {
            // remove every registration of this listener
        }
    }

    /** The client holding the receiver's media state: the session's, or one left playing. */
    RemoteMediaClient receiverClient() {
        return currentSession != null && currentSession.isConnected()
                ? currentSession.getRemoteMediaClient() : receiverKeptPlaying;
    }

    /** CONNECTING with onSessionStarting, then CONNECTED with onSessionStarted. */
    void startSession() {
        post(() -> {
            if (currentSession != null) {
                return;
            }
            CastSession session = new CastSession("simulated-session-" + (++sessionCount));
            currentSession = session;
            for (SessionManagerListener<Session> listener : listeners) {
                listener.onSessionStarting(session);
            }
            castContext.setCastState(CastState.CONNECTING);
            post(() -> {
                if (currentSession != session || session.isConnected()) {
                    return;
                }
                session.connect(receiverKeptPlaying);
                receiverKeptPlaying = null;
                castContext.setCastState(CastState.CONNECTED);
                for (SessionManagerListener<Session> listener : listeners) {
                    listener.onSessionStarted(session, session.getSessionId());
                }
            });
        });
    }

    /**
     * onSessionEnding while the session is still connected (so the app can still send stop()),
     * then NOT_CONNECTED with onSessionEnded. A session still starting fails with CANCELED.
     */
    void endSession(boolean stopCasting) {
        post(() -> {
            CastSession session = currentSession;
            if (session == null) {
                return;
            }
            if (!session.isConnected()) {
                currentSession = null;
                castContext.setCastState(CastState.NOT_CONNECTED);
                for (SessionManagerListener<Session> listener : listeners) {
                    listener.onSessionStartFailed(session, STATUS_CANCELED);
                }
                return;
            }
            for (SessionManagerListener<Session> listener : listeners) {
                listener.onSessionEnding(session);
            }
            post(() -> {
                if (currentSession != session) {
                    return;
                }
                receiverKeptPlaying = session.disconnect(stopCasting);
                currentSession = null;
                castContext.setCastState(CastState.NOT_CONNECTED);
                for (SessionManagerListener<Session> listener : listeners) {
                    listener.onSessionEnded(session, 0);
                }
            });
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
