// Stand-in only, not part of the Google Cast SDK: the simulated Cast receiver device behind the
// stand-in CastContext, written for this app's tests. connect/disconnect do what a user picking
// or leaving the Cast route would do; the getters read what the device is playing.
// connect and disconnect post their steps to the main looper (idle it to let them happen); the
// other methods must run on the main thread, which is the test thread under Robolectric.
package com.google.android.gms.cast.framework;

import android.content.Context;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

public final class SimulatedReceiver {
    private static volatile long bufferingDelayMillis;

    private SimulatedReceiver() {
    }

    /**
     * Starts a Cast session on the shared CastContext (created from the manifest's options
     * provider if needed): CONNECTING with onSessionStarting, then CONNECTED with
     * onSessionStarted. Does nothing if a session exists already.
     */
    public static void connect(Context context) {
        CastContext.obtain(context).sessionManager().startSession();
    }

    /** The user stops casting: the session ends and the receiver stops its media. */
    public static void disconnect(Context context) {
        disconnect(context, true);
    }

    /**
     * Ends the session: onSessionEnding, then NOT_CONNECTED with onSessionEnded. Without
     * stopCasting the receiver keeps playing, and the next connect resumes that media.
     */
    public static void disconnect(Context context, boolean stopCasting) {
        CastContext.obtain(context).sessionManager().endSession(stopCasting);
    }

    /** Forgets the shared CastContext, its listeners and the device's media (between tests). */
    public static void reset() {
        CastContext.clear();
        bufferingDelayMillis = 0L;
    }

    /** True once a session is connected (after connect and an idle main looper). */
    public static boolean isConnected() {
        CastContext castContext = CastContext.peek();
        CastSession session = castContext == null
                ? null : castContext.sessionManager().getCurrentCastSession();
        return session != null && session.isConnected();
    }

    /** The connected session's client, or null. */
    public static RemoteMediaClient currentClient() {
        CastContext castContext = CastContext.peek();
        CastSession session = castContext == null
                ? null : castContext.sessionManager().getCurrentCastSession();
        return session == null ? null : session.getRemoteMediaClient();
    }

    /** The URL of the media on the receiver (also after it stopped), or null. */
    public static String contentId() {
        MediaInfo mediaInfo = mediaInfo();
        return mediaInfo == null ? null : mediaInfo.getContentId();
    }

    /** The media on the receiver, kept after it stopped or finished, or null. */
    public static MediaInfo mediaInfo() {
        MediaStatus status = status();
        return status == null ? null : status.getMediaInfo();
    }

    /** A MediaStatus.PLAYER_STATE_* value; PLAYER_STATE_IDLE without media. */
    public static int playerState() {
        MediaStatus status = status();
        return status == null ? MediaStatus.PLAYER_STATE_IDLE : status.getPlayerState();
    }

    /** A MediaStatus.IDLE_REASON_* value. */
    public static int idleReason() {
        MediaStatus status = status();
        return status == null ? MediaStatus.IDLE_REASON_NONE : status.getIdleReason();
    }

    /** The stream position in ms; it advances with SystemClock.elapsedRealtime while PLAYING. */
    public static long position() {
        MediaStatus status = status();
        return status == null ? 0L : status.getStreamPosition();
    }

    public static double volume() {
        MediaStatus status = status();
        return status == null ? 1.0 : status.getStreamVolume();
    }

    public static double playbackRate() {
        MediaStatus status = status();
        return status == null ? 1.0 : status.getPlaybackRate();
    }

    /** How long a load stays BUFFERING before PLAYING/PAUSED; 0 (next main-loop turn) by default. */
    public static void setBufferingDelayMillis(long delayMillis) {
        bufferingDelayMillis = delayMillis;
    }

    public static long getBufferingDelayMillis() {
        return bufferingDelayMillis;
    }

    /** The media plays to its end: IDLE with IDLE_REASON_FINISHED. */
    public static void finishPlayback() {
        requireClient().simulatedFinish();
    }

    /** The receiver hits a playback error: IDLE with IDLE_REASON_ERROR. */
    public static void failPlayback() {
        requireClient().simulatedError();
    }

    /**
     * The receiver reports this duration for the loaded media, in place of the one it read from
     * the media on load; playback then ends by itself, IDLE with IDLE_REASON_FINISHED, once the
     * position reaches it.
     */
    public static void setStreamDuration(long durationMillis) {
        requireClient().simulatedStreamDuration(durationMillis);
    }

    /** The next load on the connected session fails (failed result, IDLE / IDLE_REASON_ERROR). */
    public static void failNextLoad() {
        RemoteMediaClient client = currentClient();
        if (client == null) {
            throw new IllegalStateException("No connected Cast session; connect first");
        }
        client.simulatedFailNextLoad();
    }

    /** The client holding the device's media: the session's, or media left playing without one. */
    private static RemoteMediaClient receiverClient() {
        CastContext castContext = CastContext.peek();
        return castContext == null ? null : castContext.sessionManager().receiverClient();
    }

    private static MediaStatus status() {
        RemoteMediaClient client = receiverClient();
        return client == null ? null : client.getMediaStatus();
    }

    private static RemoteMediaClient requireClient() {
        RemoteMediaClient client = receiverClient();
        if (client == null) {
            throw new IllegalStateException("The receiver has no media");
        }
        return client;
    }
}
