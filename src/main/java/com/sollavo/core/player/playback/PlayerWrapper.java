/*
 * Defines the abstract contract for an audio player. Subclasses supply the data source,
 * preparation, transport controls, seeking, volume, speed and buffering behavior, while this base
 * holds the shared state machine. Subclasses move between State values through setState, which
 * notifies the single registered StateListener only when the state actually changes, passing an
 * optional message. The AudioManager is fetched lazily from the context and reused to read the
 * music stream's maximum volume.
 */
package com.sollavo.core.player.playback;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import com.sollavo.core.models.ShowModel;
import com.sollavo.core.utils.Logger;

public abstract class PlayerWrapper {

    protected final Context _context;
    private AudioManager _audioManager;
    private StateListener _stateListener;
    /**
     * Starts at IDLE and should change only through setState, so the listener hears every
     * transition.
     */
    protected State _currentState = State.IDLE;
    /**
     * Package-private; getPlayedShow returns it as is.
     */
    ShowModel latestShow;
    public PlayerType playerType;
    public String _streamUrl;
    public int startPosition = 0;

    protected boolean internetGone = false;

    public PlayerWrapper(Context context) {
        _context = context;
    }

    /**
     * Looked up once on first use and cached; _context must be non-null by then.
     */
    protected AudioManager getAudioManager() {
        if (_audioManager == null)
            _audioManager = (AudioManager) _context.getSystemService(Context.AUDIO_SERVICE);
        return _audioManager;
    }

    protected int getMaxVolume() {
        return getAudioManager().getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    public abstract boolean isSeekEnabled();

    public abstract int getPosition();

    public abstract void setPosition(int position);

    public abstract int getDuration();

    public abstract float getVolume();

    public abstract void setVolume(float level, boolean isLowLevel);

    public abstract void setPlayingSpeed(float speed, float pitch);

    public abstract String getDataSource();

    public abstract boolean isPlaying();

    public abstract void setDataSource(String streamUrl);

    public abstract void prepareAsync();

    public abstract void prepareAsync(boolean alarm);

    public abstract void start();

    public abstract void pause();

    public abstract void reset();

    public abstract void release();

    public abstract void stop();

    public abstract void seekTo(int position);

    public abstract int rewinds(float direction);

    public abstract void bufferingOnLooseConnection();

    public abstract void connectionBack();

    public abstract int getBufferedPosition();

    public abstract boolean isBuffering();

    public abstract void forcedStop();

    public abstract void setInternetLost(boolean isLost);

    protected void setState(State newState) {
        setState(newState, null);
    }

    /**
     * Logs every request, including a repeat of the current state, but a repeat changes nothing
     * and triggers no callback. The listener runs synchronously on the caller's thread after the
     * field is updated, so getState inside the callback already returns newState.
     */
    protected void setState(State newState, String message) {
        Logger.logD("Player [" + _currentState + "] --> [" + newState + "]");
        if (_currentState != newState) {
            _currentState = newState;

            if (newState == State.STOPPED || newState == State.IDLE || newState == State.PAUSED) {
                Log.d("PlayerWrapper","state changed to " + newState);
            }
            if (_stateListener != null) {
                _stateListener.onStateChanged(this, newState, message);
            }
        }
    }

    public State getState() {
        return _currentState;
    }

    /**
     * Replaces any earlier listener; passing null stops notifications.
     */
    public void setStateListener(StateListener stateListener) {
        _stateListener = stateListener;
    }

    public ShowModel getPlayedShow() {
        return latestShow;
    }

    public abstract void changePlayedUrl(String url);

    public abstract void changePlayedUrl(String url, Integer position);

    public enum State {
        IDLE,
        ERROR,
        INITIALIZED,
        PREPARING,
        PREPARED,
        STARTED,
        STOPPED,
        PLAYBACK_COMPLETE,
        PAUSED,
        REDIRECT
    }

    public interface StateListener {
        void onStateChanged(PlayerWrapper player, State newState, String message);
    }
}
