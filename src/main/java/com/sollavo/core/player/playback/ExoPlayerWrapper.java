/*
 * Adapts ExoPlayer to the PlayerWrapper contract. The ExoPlayer instance is built lazily by
 * getPlayer, registered with this wrapper as its listener and with the helper, and dropped again
 * in release. Commands such as prepareAsync, pause and stop drive the player, while ExoPlayer's
 * callbacks for playback state, the playing flag and errors turn its events into State values
 * through setState, which also reports each state to the helper. The connection methods move the
 * state to PREPARING while offline and prepare a failed stream again when the network returns.
 */
package com.sollavo.core.player.playback;

import android.content.Context;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.player.GarnoVikSDKHelper;
import com.sollavo.core.utils.Logger;

/**
 * The PlayerWrapper that plays on this device, through ExoPlayer. It is used on the main thread,
 * where ExoPlayer reports its events.
 */
public class ExoPlayerWrapper extends PlayerWrapper implements Player.Listener {
    /**
     * Size of one skip step of rewinds, in milliseconds.
     */
    private static final int REWIND_STEP_MS = 30000;

    private final GarnoVikSDKHelper garnoVikSDKHelper;
    private ExoPlayer player;

    public ExoPlayerWrapper(Context context, GarnoVikSDKHelper garnoVikSDKHelper) {
        super(context);
        this.garnoVikSDKHelper = garnoVikSDKHelper;
        playerType = PlayerType.EXO_PLAYER;
    }

    /**
     * Builds the player on first use and after release, which sets the field back to null;
     * read-only getters check player for null instead, so they never create one.
     */
    private ExoPlayer getPlayer() {
        if (player == null) {
            player = new ExoPlayer.Builder(_context).build();
            player.addListener(this);
            garnoVikSDKHelper.putActivePlayer(player);
        }
        return player;
    }

    @Override
    protected void setState(State newState, String message) {
        super.setState(newState, message);
        garnoVikSDKHelper.logPlayerState(newState);
    }

    @Override
    public boolean isSeekEnabled() {
        // A live item is treated as not seekable even when ExoPlayer reports it seekable.
        return player != null && player.isCurrentMediaItemSeekable() && !player.isCurrentMediaItemLive();
    }

    @Override
    public int getPosition() {
        // -1 stands for no position: no player yet, or the wrapper is IDLE after reset or release.
        return player != null && _currentState != State.IDLE ? (int) player.getCurrentPosition() : -1;
    }

    @Override
    public void setPosition(int position) {
        seekTo(position);
    }

    @Override
    public int getDuration() {
        // C.TIME_UNSET, for example while the duration is not yet known or for a live stream,
        // becomes -1.
        long duration = player != null ? player.getDuration() : C.TIME_UNSET;
        return duration == C.TIME_UNSET ? -1 : (int) duration;
    }

    @Override
    public float getVolume() {
        return player != null ? player.getVolume() : 1f;
    }

    /**
     * @param isLowLevel the level is the player's own, below the system volume
     */
    @Override
    public void setVolume(float level, boolean isLowLevel) {
        getPlayer().setVolume(level);
    }

    @Override
    public void setPlayingSpeed(float speed, float pitch) {
        getPlayer().setPlaybackParameters(new PlaybackParameters(speed, pitch));
    }

    @Override
    public String getDataSource() {
        return _streamUrl;
    }

    @Override
    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    @Override
    public void setDataSource(String streamUrl) {
        // Only records the URL and the show now playing and marks INITIALIZED; the player is not
        // touched until prepareAsync.
        _streamUrl = streamUrl;
        latestShow = PlaybackDataStore.getInstance().getPlayedShow();
        setState(State.INITIALIZED);
    }

    @Override
    public void prepareAsync() {
        prepareAsync(true);
    }

    @Override
    public void prepareAsync(boolean autoPlay) {
        setState(State.PREPARING);
        ExoPlayer exoPlayer = getPlayer();
        // startPosition is the start offset in milliseconds; with autoPlay false the player
        // prepares but waits, and onPlaybackStateChanged later reports PREPARED rather than
        // STARTED.
        exoPlayer.setMediaItem(MediaItem.fromUri(_streamUrl), startPosition);
        exoPlayer.setPlayWhenReady(autoPlay);
        exoPlayer.prepare();
    }

    @Override
    public void start() {
        if (player != null) {
            player.play();
        }
    }

    @Override
    public void pause() {
        if (player != null) {
            player.pause();
        }
        // PAUSED is set even when no player exists.
        setState(State.PAUSED);
    }

    @Override
    public void reset() {
        // Unlike release, reset keeps the ExoPlayer instance and its listener for the next
        // prepare.
        if (player != null) {
            player.stop();
            player.clearMediaItems();
        }
        setState(State.IDLE);
    }

    @Override
    public void release() {
        if (player != null) {
            player.removeListener(this);
            player.release();
            player = null;
        }
        setState(State.IDLE);
    }

    @Override
    public void stop() {
        if (player != null) {
            player.stop();
        }
        setState(State.STOPPED);
    }

    @Override
    public void seekTo(int position) {
        if (player != null && isSeekEnabled()) {
            player.seekTo(position);
        }
    }

    /**
     * Moves 30 s forward, or back for a negative direction, and answers the new position.
     */
    @Override
    public int rewinds(float direction) {
        // Example: at 10000 ms with a direction of -2, signum gives -1, so 10000 - 30000 = -20000,
        // clamped to 0. A zero direction leaves the position unchanged. The new position is
        // answered even when seekTo ignores it because seeking is off.
        int position = Math.max(0, getPosition() + (int) (Math.signum(direction) * REWIND_STEP_MS));
        seekTo(position);
        return position;
    }

    @Override
    public void bufferingOnLooseConnection() {
        internetGone = true;
        // Only a playing stream is shown as buffering; other states are left alone.
        if (_currentState == State.STARTED) {
            setState(State.PREPARING);
        }
    }

    /**
     * A stream that failed while offline is prepared again where it stopped; one that went on
     * playing is reported as playing again.
     */
    @Override
    public void connectionBack() {
        internetGone = false;
        if (player == null) {
            return;
        }
        // After an error the player keeps its media item, so prepare() alone tries the same stream
        // again.
        if (player.getPlayerError() != null) {
            setState(State.PREPARING);
            player.prepare();
        } else if (player.isPlaying()) {
            setState(State.STARTED);
        }
    }

    @Override
    public int getBufferedPosition() {
        return player != null ? (int) player.getBufferedPosition() : -1;
    }

    @Override
    public boolean isBuffering() {
        return player != null && player.getPlaybackState() == Player.STATE_BUFFERING;
    }

    @Override
    public void forcedStop() {
        stop();
    }

    @Override
    public void setInternetLost(boolean isLost) {
        if (isLost) {
            bufferingOnLooseConnection();
        } else {
            connectionBack();
        }
    }

    @Override
    public void changePlayedUrl(String url) {
        changePlayedUrl(url, 0);
    }

    @Override
    public void changePlayedUrl(String url, Integer position) {
        // Unlike prepareAsync, this always starts playing, with a null position meaning the start,
        // and leaves the state changes to ExoPlayer's callbacks.
        _streamUrl = url;
        latestShow = PlaybackDataStore.getInstance().getPlayedShow();
        ExoPlayer exoPlayer = getPlayer();
        exoPlayer.setMediaItem(MediaItem.fromUri(url), position != null ? position : 0);
        exoPlayer.setPlayWhenReady(true);
        exoPlayer.prepare();
    }

    @Override
    public void onPlaybackStateChanged(int playbackState) {
        switch (playbackState) {
            // a paused player that buffers or gets ready stays paused
            case Player.STATE_BUFFERING:
                if (player.getPlayWhenReady()) {
                    setState(State.PREPARING);
                }
                break;
            case Player.STATE_READY:
                // Ready with playWhenReady set means the audio runs, so STARTED; ready without it
                // means PREPARED, unless a pause already set PAUSED.
                if (player.getPlayWhenReady()) {
                    setState(State.STARTED);
                } else if (_currentState != State.PAUSED) {
                    setState(State.PREPARED);
                }
                break;
            case Player.STATE_ENDED:
                // PlaybackManager uses PLAYBACK_COMPLETE to move from a preroll to the content.
                setState(State.PLAYBACK_COMPLETE);
                break;
            default:
                break;
        }
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        // Only the start of playing is handled here; each start also reports the played show to
        // the helper, so a resume reports it again.
        if (isPlaying) {
            setState(State.STARTED);
            garnoVikSDKHelper.handlePlayedShow(this);
        }
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        // The error's message travels with the ERROR state to the state listener.
        Logger.logE("ExoPlayerWrapper: playback failed", error);
        setState(State.ERROR, error.getMessage());
    }
}
