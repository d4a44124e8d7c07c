/*
 * Routes playback calls to one PlayerWrapper, either a cast player or an ExoPlayerWrapper, chosen
 * by whether the ChromecastManager reports an active connection. getPlayerWrapper runs at
 * construction and before play, start and resetPlayerIfNeeded. It drops the held wrapper when the
 * connection state no longer matches its type, creates a new one when none is held, and attaches
 * the shared state listener. Most other methods forward to the held wrapper and return a fixed
 * fallback when it is null. isForcedStop selects the stop path, and isPaused records whether pause
 * or play was called last.
 */
package com.sollavo.core.player.playback

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.sollavo.core.models.ShowModel
import com.sollavo.core.player.GarnoVikSDKHelper
import com.sollavo.core.player.chromecast.ChromecastManager
import com.sollavo.core.player.intent.IntentParser
import com.sollavo.core.player.playback.PlayerType.CAST_PLAYER
import com.sollavo.core.player.playback.PlayerType.EXO_PLAYER
import com.sollavo.core.player.playback.SpeedPlayerType.AUDIO
import com.sollavo.core.requests.OnPlayRequest
import com.sollavo.core.utils.Logger
import com.sollavo.v2.common.PreferenceSettings

class PlayerHelper(
    private val context: Context,
    private val castManager: ChromecastManager,
    private val playerStateListener: PlayerWrapper.StateListener,
    private val garnoVikSDKHelper: GarnoVikSDKHelper
) {

    companion object {
        const val TAG = "PlayerHelper"
    }

    /**
     * Null after releasePlayer or a type switch, until the next getPlayerWrapper call creates a
     * new wrapper.
     */
    var playerWrapper: PlayerWrapper? = null

    /**
     * Set from outside; stop() reads it to choose forcedStop over stop on the wrapper.
     */
    var isForcedStop: Boolean = false
    var isPaused: Boolean = false

    private var currentStreamUrl: String? = null

    private var contentStreamUrl: String? = null
    private var prerollUrl: String? = null

    init {
        // Passing false means a wrapper matching the cast state at construction exists straight
        // away.
        getPlayerWrapper(false)
    }

    fun connectionBack() {
        playerWrapper?.setInternetLost(false)
    }

    fun connectionGone() {
        playerWrapper?.setInternetLost(true)
    }

    fun getBufferedPosition(): Int {
        // With no wrapper, positions fall back to -1 while getDuration falls back to 0.
        return playerWrapper?.getBufferedPosition() ?: -1
    }

    fun getDataSource(): String? {
        return playerWrapper?.getDataSource()
    }

    fun getDuration(): Int {
        return playerWrapper?.getDuration() ?: 0
    }

    fun getPlayerType(): PlayerType {
        // Evaluated on every call, so the result follows cast sessions as they start or end;
        // getPlayerWrapper compares it with the held wrapper's type.
        return if (castManager.activeConnectionExists()) CAST_PLAYER else EXO_PLAYER
    }

    fun getPosition(): Int {
        return playerWrapper?.getPosition() ?: -1
    }

    fun getVolume(): Float {
        return playerWrapper?.getVolume() ?: 1F
    }

    fun isBuffering(): Boolean {
        return playerWrapper?.isBuffering() ?: false
    }

    fun isPlaying(): Boolean {
        return playerWrapper?.isPlaying() ?: false
    }

    fun isSeekable(): Boolean {
        return playerWrapper?.isSeekEnabled() ?: false
    }

    fun pause() {
        isPaused = true
        playerWrapper?.pause()
    }

    fun play(streamUrl: String?, autoPlay: Boolean, startPosition: Int = 0): Boolean {
        currentStreamUrl = streamUrl

        // This may replace the wrapper if the cast connection changed, so the URL below reaches
        // the player that matches the current connection.
        getPlayerWrapper(false)

        Logger.logD("PlayerHelper: player will be restarted in PlaybackService.play(). Is it forced = $isForcedStop")

        // The wrapper is reset before the new source is set, and startPosition is assigned before
        // prepareAsync is called.
        playerWrapper?.reset()
        playerWrapper?.setDataSource(currentStreamUrl)
        playerWrapper?.startPosition = startPosition
        playerWrapper?.prepareAsync(autoPlay)

        isPaused = false

        // Returns true whether or not a wrapper existed.
        return true
    }

    fun playedShow(): ShowModel? {
        return playerWrapper?.getPlayedShow()
    }

    fun playerState(): PlayerWrapper.State {
        return playerWrapper?.getState() ?: PlayerWrapper.State.IDLE
    }

    fun releasePlayer() {
        playerWrapper?.let {
            // The listener is detached first, so no state change that reset emits has a listener
            // to reach.
            it.setStateListener(null)

            Logger.logD("player will be reset in releasePlayerWrapper()")

            it.reset()

            // Unlike releaseCurrent, this never calls stop or release on the wrapper.
            playerWrapper = null
        } ?: Logger.logE("PlayerHelper: Cannot release player, because it's null")
    }

    fun resetPlayerIfNeeded() {
        getPlayerWrapper(false)
    }

    fun rewindsPlayback(speed: Float): Int {
        return playerWrapper?.rewinds(speed) ?: 0
    }

    fun changePlayedParams(intentParser: IntentParser, startPosition: Int = 0) {
        // An empty URL keeps the previous stream URLs, but the empty value is still passed to
        // changePlayedUrl below.
        if (intentParser.contentStreamUrl.isNotEmpty()) {
            contentStreamUrl = intentParser.contentStreamUrl
            currentStreamUrl = intentParser.contentStreamUrl
        }

        prerollUrl = intentParser.prerollUrl

        // The state is set to PREPARING and OnPlayRequest is sent before the wrapper switches URL.
        playerWrapper?.setState(PlayerWrapper.State.PREPARING)

        OnPlayRequest().send()

        playerWrapper?.changePlayedUrl(intentParser.contentStreamUrl, startPosition)
    }

    fun setPlayerSpeed(speed: Float, pitch: Float) {
        playerWrapper?.let {
            it.setPlayingSpeed(speed, pitch)
        } ?: run {
            Logger.logD("PlayerHelper: Cannot handle fast forwarding because player in ull")

            PreferenceSettings.getInstance().setSpeedPosition(3, AUDIO)
        }
    }

    fun setPlayerState(state: PlayerWrapper.State) {
        playerWrapper?.setState(state)
    }

    fun setPlayerStateListener(playerListener: PlayerWrapper.StateListener) {
        playerWrapper?.setStateListener(playerListener)
    }

    // The position is always applied to the player on the main thread.
    fun setPosition(position: Int) {
        if (Looper.getMainLooper().thread != Thread.currentThread()) {
            // The posted block reads playerWrapper when it runs, so a wrapper replaced in between
            // receives the position, and a released one leaves it unapplied.
            Handler(Looper.getMainLooper()).post {
                playerWrapper?.setPosition(position)
            }
        } else {
            playerWrapper?.setPosition(position)
        }
    }

    fun setVolume(volume: Float, influenceSystemVolume: Boolean) {
        playerWrapper?.setVolume(volume, influenceSystemVolume)
    }

    fun start() {
        getPlayerWrapper(false)

        playerWrapper?.start()
    }

    fun stop() {
        isPaused = false

        // isPaused is cleared on both paths; with a null wrapper, only the log line runs.
        if (!isForcedStop) {
            playerWrapper?.stop()

            Logger.logD("Simple regular stop.")
        } else {
            playerWrapper?.forcedStop()

            Logger.logD("Forced stop.")
        }
    }

    private fun getPlayerWrapper(avoidCreation: Boolean = true): PlayerWrapper? {
        val currentPlayerType = getPlayerType()
        // With no wrapper held, the old type counts as EXO_PLAYER, so without a cast connection
        // releaseCurrent is skipped.
        val oldPlayerType = playerWrapper?.playerType ?: EXO_PLAYER

        if (currentPlayerType != oldPlayerType) {
            Logger.logD("PlaybackManager: Player should be changed. Old player is $oldPlayerType")

            releaseCurrent()
        }

        // Every call in this class passes false, overriding the default of true.
        if (needCreatePlayer() && !avoidCreation) {
            playerWrapper = when (currentPlayerType) {
                CAST_PLAYER -> {
                    if (oldPlayerType == EXO_PLAYER && isPlaying()) {
                        PlaybackServiceHelper.stop(context)
                    }

                    // The cast wrapper comes from the ChromecastManager, while the Exo wrapper is
                    // newly built here on each creation.
                    castManager.getCastPlayer()
                }
                EXO_PLAYER -> ExoPlayerWrapper(context, garnoVikSDKHelper)
            }
        }

        // Reattached on every call, even when the wrapper was kept, so the held wrapper reports to
        // the constructor's listener; nothing happens when the wrapper is null.
        setPlayerStateListener(playerStateListener)

        return playerWrapper
    }

    private fun releaseCurrent() {
        Logger.logD("PlayerHelper: Player should be changed. Old player is ${playerWrapper?.javaClass}")

        // stop and release share one try, so an exception from stop skips release; the error is
        // printed and the wrapper is still dropped.
        try {
            playerWrapper?.stop()
            playerWrapper?.release()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // A dropped cast wrapper would otherwise go on following cast sessions and reporting states.
        playerWrapper?.setStateListener(null)
        playerWrapper = null
    }

    fun needCreatePlayer(): Boolean {
        return playerWrapper == null
    }
}
