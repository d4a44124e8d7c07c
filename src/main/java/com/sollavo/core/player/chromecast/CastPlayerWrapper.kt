/*
 * Plays audio on a Cast receiver through the Cast framework's RemoteMediaClient, behind the shared
 * PlayerWrapper interface. As a SessionManagerListener it fetches the current session's client
 * when a session starts or resumes, and tears it down through forcedStop when a session fails, is
 * ending or is suspended. prepareAsync and changePlayedUrl build a MediaInfo from the played show
 * and station data and load it. Receiver status updates reach statusCallback and are mapped onto
 * local State values. Most control calls do nothing until a client has been fetched, which sets
 * castInitialized.
 */
package com.sollavo.core.player.chromecast

import android.content.Context
import android.net.Uri
import android.util.Log

import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaLoadOptions
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.MediaSeekOptions
import com.google.android.gms.cast.MediaStatus
import com.google.android.gms.cast.framework.Session
import com.google.android.gms.cast.framework.SessionManager
import com.google.android.gms.cast.framework.SessionManagerListener
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.google.android.gms.common.api.ResultCallbacks
import com.google.android.gms.common.api.Status
import com.google.android.gms.common.images.WebImage
import com.sollavo.core.clients.AppConfigDataStore
import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.core.clients.PlaybackDataStore
import com.sollavo.core.models.ShowModel
import com.sollavo.core.player.Constants
import com.sollavo.core.player.playback.PlaybackServiceHelper
import com.sollavo.core.player.playback.PlayerType
import com.sollavo.core.player.playback.PlayerWrapper
import com.sollavo.core.utils.Logger
import com.sollavo.v2.common.PreferenceSettings

import java.util.EnumSet

/**
 * With a null session manager, init registers nothing, every method gated on castInitialized
 * returns early and prepareAsync throws IllegalStateException, because no client can ever be
 * fetched.
 */
class CastPlayerWrapper(context: Context?, private val sessionManager: SessionManager?) : PlayerWrapper(context),
    SessionManagerListener<Session> {

    private var _remoteMediaClient: RemoteMediaClient? = null
    /**
     * Holds the last volume sent to the receiver, which getVolume returns; prepareAsync resets it
     * to 1 without sending anything.
     */
    private var _currentVolume = 0f
    /**
     * True exactly while a fetched client is held with statusCallback registered on it; it is set
     * and cleared together with _remoteMediaClient.
     */
    private var castInitialized = false
    /**
     * Marks a pending load or a reported buffering/loading state, so an IDLE status with no finish
     * or error reason reads as PREPARING instead of IDLE. It is cleared by a load result, pause,
     * stop and a freshly fetched client.
     */
    private var internalLoading = false
    private var streamExtension = "/;stream.mp3"

    /**
     * Registered in initRemoteCastPlayer and removed in stop and forcedStop, so only the currently
     * held client can change local state.
     */
    private val statusCallback: RemoteMediaClient.Callback = object : RemoteMediaClient.Callback() {
        override fun onStatusUpdated() {
            if (_remoteMediaClient == null) {
                return
            }
            // A status update with no media status leaves the state unchanged.
            _remoteMediaClient?.mediaStatus?.let {
                val idleReason = it.idleReason
                when (it.playerState) {
                    MediaStatus.PLAYER_STATE_PLAYING -> {
                        setState(State.STARTED)
                        Log.d(TAG, "CastPlayerWrapper: Current State is PLAYING")
                    }

                    // Both states map to PREPARING and raise internalLoading, so a following
                    // reasonless IDLE is still treated as loading.
                    MediaStatus.PLAYER_STATE_BUFFERING,
                    MediaStatus.PLAYER_STATE_LOADING -> {
                        setState(State.PREPARING)
                        internalLoading = true
                        Log.d(TAG, "CastPlayerWrapper: Current State is PREPARING")
                    }

                    MediaStatus.PLAYER_STATE_PAUSED -> {
                        setState(State.PAUSED)
                        // A pause made on the receiver side is recorded as the last action, as if
                        // paused locally.
                        PlaybackServiceHelper.setLastAction(Constants.ACTION_PAUSE)
                        Log.d(TAG, "CastPlayerWrapper: Current player state is PAUSED")
                    }

                    MediaStatus.PLAYER_STATE_IDLE -> {
                        // Only FINISHED and ERROR are taken at face value; any other idle reason
                        // counts as a transition while the helper reports playing or buffering or
                        // a load is pending, and as real idle otherwise.
                        if (idleReason == MediaStatus.IDLE_REASON_FINISHED) {
                            Logger.logD("CastPlayerWrapper: Completed playback")
                            setState(State.PLAYBACK_COMPLETE)
                        } else if (idleReason == MediaStatus.IDLE_REASON_ERROR) {
                            Logger.logD("CastPlayerWrapper: Playback error")
                            setState(State.ERROR)
                        } else {
                            if (PlaybackServiceHelper.isBuffering() || PlaybackServiceHelper.isPlaying() || internalLoading) {
                                setState(State.PREPARING)
                                Log.d(TAG, "Current State is PREPARING")
                            } else {
                                setState(State.IDLE)
                                Log.d(TAG, "Current State is IDLE")
                            }
                        }
                    }

                    else -> {
                        // Player states not listed above are reported locally as IDLE.
                        setState(State.IDLE)
                        Log.d(TAG, "CastPlayerWrapper: Current State is UNKNOWN")
                    }
                }
            }
        }
    }

    /**
     * Registering and fetching here picks up a session that was already connected before this
     * wrapper was created; setStateListener later adds or removes the same listener.
     */
    init {
        playerType = PlayerType.CAST_PLAYER
        if (sessionManager != null) {
            sessionManager.addSessionManagerListener(this)
            initRemoteCastPlayer()
        }
    }

    override fun onSessionResumed(session: Session, wasSuspended: Boolean) {
        // A resumed session keeps a client still held and its registered callback; a client that
        // a stop dropped is fetched again.
        if (_remoteMediaClient == null) {
            Logger.logD("Cast session resumed. Get cast player")
            initRemoteCastPlayer()
        } else {
            Logger.logD("Cast session resumed. Cast player is valid. Do nothing")
        }
    }

    override fun onSessionResuming(session: Session, sessionId: String) {

    }

    /**
     * A failed resume or start, a session that is ending and a suspension all go through the same
     * teardown.
     */
    override fun onSessionResumeFailed(session: Session, error: Int) {
        forcedStop()
    }

    override fun onSessionStarted(session: Session, sessionId: String) {
        if (_remoteMediaClient == null) {
            Logger.logD("Cast session started. Get cast player")
            initRemoteCastPlayer()
        } else {
            Logger.logD("Cast session started. Cast player is valid. Do nothing")
        }
    }

    override fun onSessionStarting(session: Session) {

    }

    override fun onSessionStartFailed(session: Session, error: Int) {
        forcedStop()
    }

    /**
     * Nothing to do here; cleanup runs in onSessionEnding.
     */
    override fun onSessionEnded(session: Session, error: Int) {

    }

    override fun onSessionEnding(session: Session) {
        forcedStop()
    }

    override fun onSessionSuspended(session: Session, reason: Int) {
        forcedStop()
    }

    /**
     * These only flip the inherited internetGone flag; nothing is sent to the receiver.
     */
    override fun bufferingOnLooseConnection() {
        internetGone = true
    }

    override fun connectionBack() {
        internetGone = false
    }

    override fun setInternetLost(isItLost: Boolean) {
    }

    override fun forcedStop() {
        // The stop command is only sent while the session still reports connected; local teardown
        // happens either way.
        if (_remoteMediaClient != null && isConnected()) {
            _remoteMediaClient!!.stop()
        }
        if (castInitialized) {
            _remoteMediaClient!!.unregisterCallback(statusCallback)
        }
        // The client is dropped with its session, so the next session or prepare fetches its own.
        _remoteMediaClient = null
        castInitialized = false
        Log.e(TAG, "Forced stop")
        // STOPPED and ACTION_STOP are set even when no client was held, so repeated calls just
        // repeat the state change.
        setState(State.STOPPED)
        PlaybackServiceHelper.setLastAction(Constants.ACTION_STOP)
    }

    /**
     * An endless live show is described by station name, strapline and logo; any other show by its
     * own name, text and image. A null show takes the non-live path and yields an empty title and
     * info with the station logo.
     */
    private fun createMediaInfo(show: ShowModel?): MediaInfo {
        val isLiveShow = show?.let { it.isEndless && it.isLive } ?: false
        var stationName =
            SollavoDataStore.getInstance().currentStationName ?: ""
        var stationInfo = SollavoDataStore.getInstance().currentStationInfo?.strapline ?: ""
        // A failing logo lookup falls back to an empty string, which later skips adding images.
        var defaultStationImage = try {
            AppConfigDataStore.getInstance().stationLogoUrl
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }

        if (!isLiveShow) {
            defaultStationImage = if (show != null) show.imageUrl else AppConfigDataStore.getInstance().stationLogoUrl
            stationName = show?.name ?: ""
            // The summary is preferred; the description is used when the summary is null or empty.
            stationInfo = if (show?.summary.isNullOrEmpty()) {
                show?.description ?: ""
            } else {
                show?.summary ?: ""
            }
        }

        // The content type comes from the text after the last dot: ".../live.m3u8" gives the HLS
        // type. A URL without a dot has lastIndexOf -1, so the whole URL is compared and it falls
        // back to audio/mpeg.
        val contentType =
            if (_streamUrl.substring(_streamUrl.lastIndexOf(".") + 1) == "m3u8") "application/x-mpegURL" else "audio/mpeg"
        // Title and album artist both carry the name; subtitle and album title both carry the info
        // text.
        val metaData = MediaMetadata(MediaMetadata.MEDIA_TYPE_MUSIC_TRACK).apply {
            putString(MediaMetadata.KEY_TITLE, stationName)
            putString(MediaMetadata.KEY_SUBTITLE, stationInfo)
            putString(MediaMetadata.KEY_ALBUM_ARTIST, stationName)
            putString(MediaMetadata.KEY_ALBUM_TITLE, stationInfo)
            if (!defaultStationImage.isNullOrEmpty()) {
                addImage(WebImage(Uri.parse(defaultStationImage)))
                addImage(WebImage(Uri.parse(defaultStationImage)))
            }
        }
        // Endless live shows are cast as live streams, everything else as buffered
        val streamType =
            if (isLiveShow) MediaInfo.STREAM_TYPE_LIVE
            else MediaInfo.STREAM_TYPE_BUFFERED

        return MediaInfo.Builder(_streamUrl).apply {
            setContentType(contentType)
            setStreamType(streamType)
            setMetadata(metaData)
        }.build()
    }

    /**
     * Does nothing while a client is held, so calling it from every entry point never registers
     * statusCallback twice. If the receiver is already playing, STARTED is set at once so local
     * state matches it.
     */
    private fun initRemoteCastPlayer() {
        if (_remoteMediaClient == null) {
            _remoteMediaClient = sessionManager?.currentCastSession?.remoteMediaClient
            internalLoading = false
            castInitialized = _remoteMediaClient != null
            if (castInitialized) {
                _remoteMediaClient!!.registerCallback(statusCallback)
                if (_remoteMediaClient!!.isPlaying) {
                    Logger.logD("Cast is already playing. Set state to STARTED")
                    setState(State.STARTED)
                }
            }
        }
    }

    override fun getBufferedPosition(): Int {
        // Reports the receiver's live seekable range end truncated to Int, or 0 when no client is
        // held.
        return _remoteMediaClient?.approximateLiveSeekableRangeEnd?.toInt() ?: 0
    }

    override fun getDataSource(): String {
        return _streamUrl
    }

    /**
     * Returns -1 unless a client is held and the state implies loaded media; a failing client call
     * also gives -1.
     */
    override fun getDuration(): Int {
        if (castInitialized && EnumSet.of(
                        State.PREPARED,
                        State.STARTED,
                        State.STOPPED,
                        State.PAUSED,
                        State.PLAYBACK_COMPLETE
                )
                        .contains(_currentState)
        ) {
            try {
                return _remoteMediaClient!!.streamDuration.toInt()
            } catch (exception: Exception) {
                return -1
            }
        }
        return -1
    }

    override fun getPosition(): Int {
        if (castInitialized && EnumSet.of(
                        State.PREPARED,
                        State.STARTED,
                        State.STOPPED,
                        State.PAUSED,
                        State.PLAYBACK_COMPLETE
                )
                        .contains(_currentState)
        ) {
            val duration = duration
            // After completion the position is pinned to a known duration, so a 1800000 ms show
            // reads 1800000 rather than a slightly earlier approximate position.
            if (_currentState == State.PLAYBACK_COMPLETE) {
                if (duration >= 0) {
                    return duration
                }
            }
            try {
                return _remoteMediaClient!!.approximateStreamPosition.toInt()
            } catch (exception: Exception) {
                return -1
            }
        }
        return -1
    }

    /**
     * The whole chain must hold: client fetched, session connected, client present, state not
     * ERROR, and only then the client's own buffering flag. isConnected logs on every call.
     */
    override fun isBuffering(): Boolean {
        return castInitialized && isConnected()
                && _remoteMediaClient != null && sessionManager?.currentCastSession != null
                && _currentState != State.ERROR && _remoteMediaClient?.isBuffering == true
    }

    override fun isPlaying(): Boolean {
        return castInitialized && isConnected()
                && _remoteMediaClient != null && sessionManager?.currentCastSession != null
                && _currentState != State.ERROR && _remoteMediaClient?.isPlaying == true
    }

    /**
     * False with no played show and for endless live shows, which createMediaInfo casts with
     * STREAM_TYPE_LIVE.
     */
    override fun isSeekEnabled(): Boolean {
        val playedShow = PlaybackDataStore.getInstance().playedShow
        return playedShow?.let {
            !((playedShow.isEndless && playedShow.isLive))
        } ?: false
    }

    override fun pause() {
        if (!castInitialized) {
            return
        }
        // Acts when local state is STARTED or PAUSED or the receiver reports playing.
        if (EnumSet.of(State.STARTED, State.PAUSED).contains(_currentState)
                || isPlaying) {
            // Without a media session on the receiver there is nothing to pause, so the stream is
            // loaded again through prepareAsync; PAUSED is set afterwards in both branches.
            if (_remoteMediaClient!!.hasMediaSession()) {
                _remoteMediaClient!!.pause()
                internalLoading = false
            } else {
                prepareAsync()
            }
            Log.d(TAG, "pause pressed")
            setState(State.PAUSED)
        }
    }

    /**
     * Only logs; reset relies on it just to move the state to IDLE, which setDataSource requires.
     */
    override fun release() {
        Log.d(TAG, "release()")
    }

    override fun reset() {
        if (_currentState != State.IDLE) {
            Log.d(TAG, "reset()")
            this.release()
            setState(State.IDLE)
        }
    }

    /**
     * Ignores the speed and returns the current position unchanged.
     */
    override fun rewinds(speed: Float): Int {
        return position
    }

    /**
     * msec is an absolute position in milliseconds. RESUME_STATE_UNCHANGED keeps the receiver
     * playing or paused as it was. STOPPED is not accepted here.
     */
    override fun seekTo(msec: Int) {
        if (!castInitialized) {
            return
        }
        if (EnumSet.of(
                        State.PREPARED,
                        State.STARTED,
                        State.PAUSED,
                        State.PLAYBACK_COMPLETE
                )
                        .contains(_currentState)
        ) {
            val mediaSeekOptions = MediaSeekOptions.Builder().apply {
                setPosition(msec.toLong())
                setResumeState(MediaSeekOptions.RESUME_STATE_UNCHANGED)
            }.build()
            _remoteMediaClient?.seek(mediaSeekOptions)
        }
    }

    /**
     * The URL can only change in IDLE; reset() gets there. changePlayedUrl replaces it in any
     * state.
     */
    override fun setDataSource(path: String) {
        if (_currentState == State.IDLE) {
            _streamUrl = path
        } else {
            Log.d(TAG, "Can't set stream URL while player in state $_currentState")
        }
    }

    override fun setPlayingSpeed(speed: Float, pitch: Float) {
        if (!castInitialized) {
            return
        }
        // Pitch is ignored; only the rate is sent.
        _remoteMediaClient!!.setPlaybackRate(speed.toDouble())
    }

    /**
     * STOPPED passes this check, but seekTo then ignores it, so a stopped player does not seek.
     */
    override fun setPosition(position: Int) {
        if (!castInitialized) {
            return
        }
        Logger.logD("CastPlayerWrapper: MPS setPosition position: $position player=$_remoteMediaClient _currentState=$_currentState")
        if (_remoteMediaClient != null && EnumSet.of(
                        State.PREPARED,
                        State.STARTED,
                        State.STOPPED,
                        State.PAUSED,
                        State.PLAYBACK_COMPLETE
                )
                        .contains(_currentState)
        ) {
            try {
                seekTo(position)
            } catch (e: Exception) {
                Log.e(TAG, "MPS seekTo exception: $e")
            }
        }
    }

    /**
     * The session listener follows the state listener: clearing it stops session callbacks and
     * setting one adds them back.
     */
    override fun setStateListener(listener: StateListener?) {
        super.setStateListener(listener)
        if (listener == null) {
            sessionManager?.removeSessionManagerListener(this)
        } else {
            sessionManager?.addSessionManagerListener(this)
        }
    }

    override fun setVolume(volume: Float, influenceSystemVolume: Boolean) {
        if (!castInitialized) {
            return
        }
        // influenceSystemVolume is ignored, and the volume is stored only after it has been sent.
        _remoteMediaClient!!.setStreamVolume(volume.toDouble())
        _currentVolume = volume
    }

    /**
     * IDLE, STOPPED and PREPARING are ignored. Since stop drops the client, playback after a stop
     * needs prepareAsync rather than start.
     */
    override fun start() {
        if (!castInitialized) {
            return
        }
        Log.d(TAG, "start() with State = $_currentState")
        if (EnumSet.of(
                        State.PREPARED,
                        State.STARTED, State.PAUSED,
                        State.PLAYBACK_COMPLETE
                )
                        .contains(_currentState)
        ) {
            _remoteMediaClient!!.play()
            setState(State.STARTED)
        }
    }

    override fun stop() {
        // Without a connected session or a held client only the local state becomes STOPPED.
        if (isConnected() && castInitialized) {
            Log.d(TAG, "Cast player wrapper. stop()")
            if (EnumSet.of(
                            State.PREPARED,
                            State.STARTED, State.STOPPED,
                            State.PAUSED, State.PLAYBACK_COMPLETE,
                            State.PREPARING
                    ).contains(_currentState)
                    || isPlaying
            ) {
                _remoteMediaClient!!.stop()
                // After stop the status callback is removed and the client dropped, so receiver
                // updates stop changing local state until prepareAsync() fetches and registers it.
                _remoteMediaClient!!.unregisterCallback(statusCallback)
                _remoteMediaClient = null
                castInitialized = false
                Log.d(TAG, "CastPlayerWrapper.stop() with State = $_currentState")
                setState(State.STOPPED)
            }
        } else {
            setState(State.STOPPED)
        }
        internalLoading = false
    }

    /**
     * The start is 0 for endless live shows, otherwise the position saved under the played show's
     * own stream URL, not the new URL. A played show must exist.
     */
    override fun changePlayedUrl(streamUrl: String) {
        val playedShow = PlaybackDataStore.getInstance().playedShow
        val startPosition = if (playedShow!!.isEndless && playedShow.isLive) 0
            else PreferenceSettings.getInstance().getShowPosition(playedShow.streamUrl)
        changePlayedUrl(streamUrl, startPosition)
    }

    override fun prepareAsync() {
        prepareAsync(true)
    }

    /**
     * Fetches the client, requires it, works out a start position and loads unless the receiver is
     * already playing. Failures inside the try set STOPPED rather than propagating; only a missing
     * client throws.
     */
    override fun prepareAsync(isAutoPlay: Boolean) {
        initRemoteCastPlayer()
        if (!castInitialized) {
            throw IllegalStateException("Cast player is not initialized")
        }
        if (_streamUrl != null && sessionManager != null && sessionManager.currentCastSession != null) {
            try {
                _currentVolume = 1f

                if (_remoteMediaClient == null) {
                    Logger.logD("Cannot continue playing the stream. Remote player is null")
                    return
                }
                val playedShow = PlaybackDataStore.getInstance().playedShow
                var startPosition: Int
                if (playedShow != null && !(playedShow.isEndless && playedShow.isLive)) {
                    startPosition = PreferenceSettings.getInstance().getShowPosition(playedShow.streamUrl)
                    // The saved position is raised to the receiver's position when the receiver
                    // has media further along. Saved 60000 with the receiver at 95000 loads at
                    // 95000; saved 120000 loads at 120000.
                    if (_remoteMediaClient!!.mediaInfo != null) {
                        try {
                            if (_remoteMediaClient!!.approximateStreamPosition > startPosition) {
                                startPosition = _remoteMediaClient!!.approximateStreamPosition.toInt()
                            }
                        } catch (exception: Exception) {
                            exception.printStackTrace()
                            Log.e(TAG, "Could not get position from remote player")
                        }
                    }
                } else {
                    startPosition = 0
                }

                // A receiver that is already playing is not reloaded; the state is only marked
                // STARTED.
                if (!isPlaying) {
                    startRemotePlaying(playedShow, startPosition, isAutoPlay)
                } else {
                    Logger.logD("PLayer is already playing.")
                    setState(State.STARTED)
                }
            } catch (e: Exception) {
                Log.e(TAG, "prepareAsync() error - $e")
                setState(State.STOPPED)
            }
        } else {
            if (_streamUrl == null) {
                Log.e(TAG, "Stream url cannot be null")
            }
            if (sessionManager == null) {
                Log.e(TAG, "Chromecast does not connected. SasstionManager is null.")
            }
            if (sessionManager!!.currentCastSession == null) {
                Log.e(TAG, "Chromecast does not connected. Current session is null. Please make connection")
            }
        }
    }

    /**
     * PREPARING is set once the load is issued. The result then moves the state to STARTED and
     * records ACTION_PLAY, or to STOPPED on failure. Status updates can change the state in
     * between.
     */
    private fun startRemotePlaying(playedShow: ShowModel?, playedPosition: Int, isAutoPlay: Boolean) {
        if (!castInitialized) {
            throw IllegalStateException("Cast player is not initialized")
        }

        val options = MediaLoadOptions.Builder()
            .setAutoplay(isAutoPlay)
            .setPlayPosition(playedPosition.toLong())
            .build()

        // With no client held, load is skipped and the state is left as it was.
        _remoteMediaClient?.load(createMediaInfo(playedShow), options)?.let {
            internalLoading = true
            it.setResultCallback(object :
                ResultCallbacks<RemoteMediaClient.MediaChannelResult>() {
                override fun onSuccess(mediaChannelResult: RemoteMediaClient.MediaChannelResult) {
                    Log.d(TAG, "Chromecast connected successfully")
                    setState(State.STARTED)
                    if (PlaybackServiceHelper.getLastAction() != Constants.ACTION_PLAY) {
                        PlaybackServiceHelper.setLastAction(Constants.ACTION_PLAY)
                    }
                    internalLoading = false
                }

                override fun onFailure(status: Status) {
                    Log.e(TAG, "Chromecast connection failed.${status.statusMessage}")
                    internalLoading = false
                    setState(State.STOPPED)
                }
            })
            setState(State.PREPARING)
        }
    }

    /**
     * Fetches a client if needed, swaps the URL in any state and loads with autoplay; it throws
     * when no client can be fetched.
     */
    override fun changePlayedUrl(streamUrl: String?, startPosition: Int) {
        Log.d(TAG, "Change stream url")
        initRemoteCastPlayer()
        _streamUrl = streamUrl
        startRemotePlaying(playedShow, startPosition, true)
    }

    override fun getVolume(): Float {
        return _currentVolume
    }

    /**
     * True only when a cast session exists and reports itself connected.
     */
    fun isConnected(): Boolean {
        val castSession = sessionManager?.currentCastSession
        val isConnected = sessionManager?.currentCastSession != null && castSession!!.isConnected
        Log.d(TAG, "Is Cast Connected = $isConnected")
        return isConnected
    }

    companion object {
        private const val TAG = "CastPlayerWrapper"
    }
}
