// Stand-in for the Google Cast SDK class of this name, written for this app with only the members
// the app calls, plus the few "simulated..." hooks SimulatedReceiver uses to drive the device.
// It holds the real player state of the simulated receiver: commands change that state at once,
// while status callbacks and request results arrive later on the main thread, as they would from
// a device. The position advances with SystemClock.elapsedRealtime() while PLAYING (the clock the
// real SDK extrapolates with, and the one Robolectric advances with idleFor).
package com.google.android.gms.cast.framework.media;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadOptions;
import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.SimulatedReceiver;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.Preconditions;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RemoteMediaClient {
    public static final int STATUS_SUCCEEDED = 0;
    public static final int STATUS_FAILED = 2100;
    public static final int STATUS_REPLACED = 2103;
    /** CommonStatusCodes.API_NOT_CONNECTED: the client's session has ended. */
    private static final int STATUS_NOT_CONNECTED = 17;
    private static final String MAIN_THREAD = "Must be called from the main thread.";

    private final List<Callback> callbacks = new CopyOnWriteArrayList<>();
    private boolean attached = true;

    private MediaInfo mediaInfo;
    private int playerState = MediaStatus.PLAYER_STATE_IDLE;
    private int idleReason = MediaStatus.IDLE_REASON_NONE;
    private boolean autoplay = true;
    private double volume = 1.0;
    private double playbackRate = 1.0;
    /** Position at markTime; while PLAYING the position runs on from there at playbackRate. */
    private long markPosition;
    private long markTime;
    /** For live streams: the live edge at liveEdgeTime; the edge moves on even while paused. */
    private long liveEdgePosition;
    private long liveEdgeTime;
    /** Bumped by every load, stop and detach; a pending buffering step of an older load is void. */
    private int loadGeneration;
    private Request pendingLoad;
    private boolean failNextLoad;

    /**
     * Only onStatusUpdated exists here. The real Callback also has onMetadataUpdated,
     * onQueueStatusUpdated, onPreloadStatusUpdated and onSendingRemoteMediaRequest, so this stub
     * never calls those.
     */
    public abstract static class Callback {
        public void onStatusUpdated() {
        }
    }

    public interface MediaChannelResult extends Result {
    }

    /**
     * Stand-in only (the real constructor is hidden). Creates the client of a new session; when
     * the receiver kept playing after the previous session, its media state carries over.
     */
    public RemoteMediaClient(RemoteMediaClient receiverKeptPlaying) {
        if (receiverKeptPlaying != null) {
            RemoteMediaClient from = receiverKeptPlaying;
            from.settle();
            mediaInfo = from.mediaInfo;
            playerState = from.playerState;
            idleReason = from.idleReason;
            autoplay = from.autoplay;
            volume = from.volume;
            playbackRate = from.playbackRate;
            markPosition = from.markPosition;
            markTime = from.markTime;
            liveEdgePosition = from.liveEdgePosition;
            liveEdgeTime = from.liveEdgeTime;
            if (playerState == MediaStatus.PLAYER_STATE_BUFFERING) {
                scheduleBuffered(loadGeneration, null);
            }
            scheduleEndOfMedia();
        }
    }

    // ---- status ----

    /** Null until media has been loaded on the receiver. */
    public MediaStatus getMediaStatus() {
        // Builds a new MediaStatus from the simulated state on every call, whereas the real client
        // returns the last status the receiver sent.
        Preconditions.checkMainThread(MAIN_THREAD);
        settleAndNotify();
        if (mediaInfo == null) {
            return null;
        }
        return new MediaStatus(mediaInfo, playerState, idleReason, position(), volume, playbackRate);
    }

    public MediaInfo getMediaInfo() {
        Preconditions.checkMainThread(MAIN_THREAD);
        return mediaInfo;
    }

    public boolean isPlaying() {
        return currentPlayerState() == MediaStatus.PLAYER_STATE_PLAYING;
    }

    public boolean isBuffering() {
        return currentPlayerState() == MediaStatus.PLAYER_STATE_BUFFERING;
    }

    /** As in the real SDK, a live stream stopped by the user also counts as paused. */
    public boolean isPaused() {
        int state = currentPlayerState();
        return state == MediaStatus.PLAYER_STATE_PAUSED
                || (mediaInfo != null && mediaInfo.getStreamType() == MediaInfo.STREAM_TYPE_LIVE
                && idleReason == MediaStatus.IDLE_REASON_CANCELED);
    }

    public boolean hasMediaSession() {
        int state = currentPlayerState();
        return state == MediaStatus.PLAYER_STATE_PLAYING || state == MediaStatus.PLAYER_STATE_PAUSED
                || state == MediaStatus.PLAYER_STATE_BUFFERING
                || state == MediaStatus.PLAYER_STATE_LOADING;
    }

    /** 0 without media, as in the real SDK. */
    public long getApproximateStreamPosition() {
        Preconditions.checkMainThread(MAIN_THREAD);
        settleAndNotify();
        return mediaInfo == null ? 0L : position();
    }

    /** 0 without media, else the media's duration: MediaInfo.UNKNOWN_DURATION (-1) if unknown. */
    public long getStreamDuration() {
        Preconditions.checkMainThread(MAIN_THREAD);
        return mediaInfo == null ? 0L : mediaInfo.getStreamDuration();
    }

    /** The live edge of a live stream that has a media session; 0 otherwise. */
    public long getApproximateLiveSeekableRangeEnd() {
        Preconditions.checkMainThread(MAIN_THREAD);
        if (mediaInfo == null || mediaInfo.getStreamType() != MediaInfo.STREAM_TYPE_LIVE
                || !hasMediaSession()) {
            return 0L;
        }
        return liveEdgePosition + (SystemClock.elapsedRealtime() - liveEdgeTime);
    }

    /** Like the real SDK, a callback registered twice is called twice. */
    public void registerCallback(Callback callback) {
        Preconditions.checkMainThread(MAIN_THREAD);
        if (callback != null) {
            callbacks.add(callback);
        }
    }

    public void unregisterCallback(Callback callback) {
        Preconditions.checkMainThread(MAIN_THREAD);
        if (callback != null) {
            callbacks.remove(callback);
        }
    }

    // ---- commands ----

    /**
     * BUFFERING at once, then PLAYING (PAUSED without autoplay) after the receiver's buffering
     * delay, when the request succeeds. The playback rate goes back to 1.0, as a load sets the
     * rate from MediaLoadOptions (default 1.0).
     */
    public PendingResult<MediaChannelResult> load(MediaInfo mediaInfo, MediaLoadOptions options) {
        Preconditions.checkMainThread(MAIN_THREAD);
        if (!attached) {
            return Request.done(STATUS_NOT_CONNECTED, null);
        }
        if (mediaInfo == null || options == null) {
            throw new IllegalArgumentException("mediaInfo and options must not be null");
        }
        settle();
        voidPendingLoad(STATUS_REPLACED, "Replaced by a newer load request");
        loadGeneration++;
        this.mediaInfo = mediaInfo;
        markPosition = 0L;
        markTime = SystemClock.elapsedRealtime();
        if (failNextLoad) {
            failNextLoad = false;
            playerState = MediaStatus.PLAYER_STATE_IDLE;
            idleReason = MediaStatus.IDLE_REASON_ERROR;
            notifyStatus();
            return Request.done(STATUS_FAILED, "Simulated receiver failed to load the media");
        }
        autoplay = options.getAutoplay();
        playbackRate = 1.0;
        // as a device does, the receiver reads the duration of on-demand media from the media
        if (mediaInfo.getStreamType() != MediaInfo.STREAM_TYPE_LIVE && mediaInfo.getStreamDuration() <= 0) {
            this.mediaInfo = withDuration(mediaInfo, mediaDuration(mediaInfo.getContentId()));
        }
        long duration = this.mediaInfo.getStreamDuration();
        long start = Math.max(0L, options.getPlayPosition());
        markPosition = duration > 0 ? Math.min(start, duration) : start;
        liveEdgePosition = markPosition;
        liveEdgeTime = markTime;
        playerState = MediaStatus.PLAYER_STATE_BUFFERING;
        idleReason = MediaStatus.IDLE_REASON_NONE;
        Request request = new Request();
        pendingLoad = request;
        notifyStatus();
        scheduleBuffered(loadGeneration, request);
        return request;
    }

    public PendingResult<MediaChannelResult> play() {
        Preconditions.checkMainThread(MAIN_THREAD);
        Request refused = refuseWithoutMediaSession();
        if (refused != null) {
            return refused;
        }
        if (playerState == MediaStatus.PLAYER_STATE_BUFFERING) {
            autoplay = true;
        } else if (playerState != MediaStatus.PLAYER_STATE_PLAYING) {
            setState(MediaStatus.PLAYER_STATE_PLAYING, MediaStatus.IDLE_REASON_NONE);
        }
        return succeed();
    }

    /** Pausing while buffering leaves the media paused once it has loaded. */
    public PendingResult<MediaChannelResult> pause() {
        Preconditions.checkMainThread(MAIN_THREAD);
        Request refused = refuseWithoutMediaSession();
        if (refused != null) {
            return refused;
        }
        autoplay = false;
        if (playerState != MediaStatus.PLAYER_STATE_PAUSED) {
            setState(MediaStatus.PLAYER_STATE_PAUSED, MediaStatus.IDLE_REASON_NONE);
        }
        return succeed();
    }

    /** IDLE with IDLE_REASON_CANCELED; a load still buffering fails. */
    public PendingResult<MediaChannelResult> stop() {
        Preconditions.checkMainThread(MAIN_THREAD);
        Request refused = refuseWithoutMediaSession();
        if (refused != null) {
            return refused;
        }
        loadGeneration++;
        voidPendingLoad(STATUS_FAILED, "Interrupted by stop");
        setState(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_CANCELED);
        return succeed();
    }

    public PendingResult<MediaChannelResult> seek(MediaSeekOptions options) {
        Preconditions.checkMainThread(MAIN_THREAD);
        Request refused = refuseWithoutMediaSession();
        if (refused != null) {
            return refused;
        }
        long duration = mediaInfo.getStreamDuration();
        long target = Math.max(0L, options.getPosition());
        markPosition = duration > 0 ? Math.min(target, duration) : target;
        markTime = SystemClock.elapsedRealtime();
        if (playerState != MediaStatus.PLAYER_STATE_BUFFERING) {
            if (options.getResumeState() == MediaSeekOptions.RESUME_STATE_PLAY) {
                playerState = MediaStatus.PLAYER_STATE_PLAYING;
            } else if (options.getResumeState() == MediaSeekOptions.RESUME_STATE_PAUSE) {
                playerState = MediaStatus.PLAYER_STATE_PAUSED;
            }
        } else if (options.getResumeState() != MediaSeekOptions.RESUME_STATE_UNCHANGED) {
            autoplay = options.getResumeState() == MediaSeekOptions.RESUME_STATE_PLAY;
        }
        scheduleEndOfMedia();
        return succeed();
    }

    /** The receiver keeps the volume within [0, 1]; NaN or infinity is refused, as in the SDK. */
    public PendingResult<MediaChannelResult> setStreamVolume(double volume) {
        Preconditions.checkMainThread(MAIN_THREAD);
        if (!attached) {
            return Request.done(STATUS_NOT_CONNECTED, null);
        }
        if (Double.isNaN(volume) || Double.isInfinite(volume)) {
            throw new IllegalArgumentException("Volume cannot be " + volume);
        }
        Request refused = refuseWithoutMediaSession();
        if (refused != null) {
            return refused;
        }
        this.volume = Math.max(0.0, Math.min(1.0, volume));
        return succeed();
    }

    /** Rates outside [0.5, 2.0] are refused with IllegalArgumentException, as in the SDK. */
    public PendingResult<MediaChannelResult> setPlaybackRate(double playbackRate) {
        Preconditions.checkMainThread(MAIN_THREAD);
        if (!attached) {
            return Request.done(STATUS_NOT_CONNECTED, null);
        }
        if (playbackRate < 0.5 || playbackRate > 2.0) {
            throw new IllegalArgumentException(
                    "playbackRate must be between PLAYBACK_RATE_MIN and PLAYBACK_RATE_MAX");
        }
        Request refused = refuseWithoutMediaSession();
        if (refused != null) {
            return refused;
        }
        markPosition = position();
        markTime = SystemClock.elapsedRealtime();
        this.playbackRate = playbackRate;
        scheduleEndOfMedia();
        return succeed();
    }

    // ---- stand-in only: hooks for SimulatedReceiver ----

    /** Stand-in only. The session ended: no more callbacks; with stopCasting the media stops. */
    public void simulatedDetach(boolean stopCasting) {
        attached = false;
        voidPendingLoad(STATUS_FAILED, "Session ended");
        if (stopCasting) {
            loadGeneration++;
            settle();
            if (mediaInfo != null) {
                setState(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_CANCELED);
            }
        }
    }

    /** Stand-in only. The media plays to its end: IDLE with IDLE_REASON_FINISHED. */
    public void simulatedFinish() {
        Preconditions.checkMainThread(MAIN_THREAD);
        if (mediaInfo == null) {
            return;
        }
        loadGeneration++;
        voidPendingLoad(STATUS_FAILED, "Media finished");
        long duration = mediaInfo.getStreamDuration();
        setState(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_FINISHED);
        if (duration > 0) {
            markPosition = duration;
        }
        notifyStatus();
    }

    /** Stand-in only. The receiver hits a playback error: IDLE with IDLE_REASON_ERROR. */
    public void simulatedError() {
        Preconditions.checkMainThread(MAIN_THREAD);
        if (mediaInfo == null) {
            return;
        }
        loadGeneration++;
        voidPendingLoad(STATUS_FAILED, "Media error");
        setState(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_ERROR);
        notifyStatus();
    }

    /** Stand-in only. The receiver reports the loaded media's duration (ms), e.g. from the file. */
    public void simulatedStreamDuration(long durationMillis) {
        Preconditions.checkMainThread(MAIN_THREAD);
        if (mediaInfo == null) {
            return;
        }
        settle();
        markPosition = position();
        markTime = SystemClock.elapsedRealtime();
        mediaInfo = withDuration(mediaInfo, durationMillis);
        settle();
        scheduleEndOfMedia();
        notifyStatus();
    }

    /** Stand-in only. The next load() fails: IDLE with IDLE_REASON_ERROR and a failed result. */
    public void simulatedFailNextLoad() {
        failNextLoad = true;
    }

    // ---- simulation ----

    private static MediaInfo withDuration(MediaInfo mediaInfo, long durationMillis) {
        return new MediaInfo.Builder(mediaInfo.getContentId())
                .setContentType(mediaInfo.getContentType())
                .setStreamType(mediaInfo.getStreamType())
                .setMetadata(mediaInfo.getMetadata())
                .setStreamDuration(durationMillis)
                .build();
    }

    /** The duration (ms) in the media file's header, e.g. a WAV's; UNKNOWN_DURATION when unreadable. */
    private static long mediaDuration(String url) {
        try {
            AudioFileFormat format = AudioSystem.getAudioFileFormat(new URL(url));
            return format.getFrameLength() > 0
                    ? (long) (format.getFrameLength() * 1000L / format.getFormat().getFrameRate())
                    : MediaInfo.UNKNOWN_DURATION;
        } catch (Exception e) {
            return MediaInfo.UNKNOWN_DURATION;
        }
    }

    private int currentPlayerState() {
        Preconditions.checkMainThread(MAIN_THREAD);
        settleAndNotify();
        return mediaInfo == null ? MediaStatus.PLAYER_STATE_IDLE : playerState;
    }

    private long position() {
        if (playerState != MediaStatus.PLAYER_STATE_PLAYING) {
            return markPosition;
        }
        long elapsed = Math.max(0L, SystemClock.elapsedRealtime() - markTime);
        long position = markPosition + (long) (elapsed * playbackRate);
        long duration = mediaInfo == null ? -1L : mediaInfo.getStreamDuration();
        return duration > 0 ? Math.min(position, duration) : position;
    }

    /** Freezes the position at its current value and moves to the given state. */
    private void setState(int state, int reason) {
        markPosition = position();
        markTime = SystemClock.elapsedRealtime();
        playerState = state;
        idleReason = reason;
        scheduleEndOfMedia();
    }

    /** Media with a known duration that has played to its end becomes IDLE / FINISHED. */
    private boolean settle() {
        if (playerState == MediaStatus.PLAYER_STATE_PLAYING && mediaInfo != null
                && mediaInfo.getStreamDuration() > 0 && position() >= mediaInfo.getStreamDuration()) {
            setState(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_FINISHED);
            return true;
        }
        return false;
    }

    private void settleAndNotify() {
        if (settle()) {
            notifyStatus();
        }
    }

    private void scheduleEndOfMedia() {
        if (playerState != MediaStatus.PLAYER_STATE_PLAYING || mediaInfo == null
                || mediaInfo.getStreamDuration() <= 0) {
            return;
        }
        long remaining = (long) Math.ceil((mediaInfo.getStreamDuration() - position()) / playbackRate);
        new Handler(Looper.getMainLooper()).postDelayed(this::settleAndNotify, Math.max(0L, remaining));
    }

    private void scheduleBuffered(int generation, Request request) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (generation != loadGeneration) {
                return;
            }
            if (playerState == MediaStatus.PLAYER_STATE_BUFFERING) {
                setState(autoplay ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED,
                        MediaStatus.IDLE_REASON_NONE);
                deliverStatus();
            }
            if (request != null && pendingLoad == request) {
                pendingLoad = null;
                request.complete(new Status(STATUS_SUCCEEDED));
            }
        }, Math.max(0L, SimulatedReceiver.getBufferingDelayMillis()));
    }

    private Request refuseWithoutMediaSession() {
        if (!attached) {
            return Request.done(STATUS_NOT_CONNECTED, null);
        }
        settleAndNotify();
        if (!hasMediaSession()) {
            return Request.done(STATUS_FAILED, "No current media session");
        }
        return null;
    }

    private Request succeed() {
        notifyStatus();
        return Request.done(STATUS_SUCCEEDED, null);
    }

    private void voidPendingLoad(int statusCode, String message) {
        Request request = pendingLoad;
        pendingLoad = null;
        if (request != null) {
            post(() -> request.complete(new Status(statusCode, message)));
        }
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** Callbacks run later on the main thread and read the state as it is then. */
    private void notifyStatus() {
        post(this::deliverStatus);
    }

    private void deliverStatus() {
        if (!attached) {
            return;
        }
        for (Callback callback : callbacks) {
            callback.onStatusUpdated();
        }
    }

    /** A request's result; the callback always runs on the main thread, after the call returns. */
    private static final class Request extends PendingResult<MediaChannelResult> {
        private Status status;
        private ResultCallback<? super MediaChannelResult> callback;

        static Request done(int statusCode, String message) {
            Request request = new Request();
            request.status = new Status(statusCode, message);
            return request;
        }

        @Override
        public void setResultCallback(ResultCallback<? super MediaChannelResult> callback) {
            if (this.callback != null) {
                throw new IllegalStateException("Result has already been consumed.");
            }
            this.callback = callback;
            if (status != null) {
                post(this::deliver);
            }
        }

        void complete(Status status) {
            if (this.status != null) {
                return;
            }
            this.status = status;
            if (callback != null) {
                deliver();
            }
        }

        private void deliver() {
            Status result = status;
            MediaChannelResult channelResult = () -> result;
            callback.onResult(channelResult);
        }
    }
}
