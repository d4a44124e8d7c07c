/*
 * Coordinates playback behind the service. Commands arrive in handleAction as intents, are parsed
 * by IntentParser and are carried out through PlayerHelper, which holds the current PlayerWrapper;
 * that wrapper's states come back through onStateChanged, the single place that updates the
 * auto-stop timer, reconnect handling, the broadcast, the media session and the notification. The
 * helpers for stored positions, connection monitoring and reconnecting share the same parser and
 * player helper, so startPlayback, pause and stopPlayback keep them in step. start must run before
 * the session and notification are used, and stop releases them.
 */
package com.sollavo.core.player.playback

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.media.MediaBrowserServiceCompat
import com.sollavo.core.clients.DataStore
import com.sollavo.core.clients.PlaybackDataStore
import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.core.models.PostsModel
import com.sollavo.core.models.ShowModel
import com.sollavo.core.notification.NotificationHelper
import com.sollavo.core.player.AutoStopHelper
import com.sollavo.core.player.Constants
import com.sollavo.core.player.GarnoVikSDKHelper
import com.sollavo.core.player.car.CarManager
import com.sollavo.core.player.chromecast.ChromecastManager
import com.sollavo.core.player.connection.ConnectionMonitorHelper
import com.sollavo.core.player.connection.ReconnectHelper
import com.sollavo.core.player.intent.IntentParser
import com.sollavo.core.player.listeners.ActionHandlerListener
import com.sollavo.core.player.storage.StorePositionHelper
import com.sollavo.core.utils.ConnectionListener
import com.sollavo.core.utils.Logger
import com.sollavo.v2.common.PreferenceSettings
import java.util.Timer
import java.util.TimerTask

/**
 * Everything behind PlaybackService: runs the commands that PlaybackServiceHelper sends through
 * the current player (ExoPlayer or Cast), tells the app each playback state in a
 * MESSAGE_PLAYBACK_STATE_CHANGED broadcast, keeps the media session and the foreground
 * notification, and answers the media browser.
 */
class PlaybackManager(
        private val context: Context,
        carManagerListener: CarManager.CarManagerListener,
        private val actionHandler: ActionHandlerListener
) : PlayerWrapper.StateListener, ChromecastManager.ChromecastManagerCallback, ConnectionMonitorHelper.ConnectionCallback {

    /**
     * Extra keys read from the incoming intents.
     */
    companion object {
        const val TAG = "PlaybackManager"
        private const val SLEEP_TIMER_KEY = "sleepTimerTime"
        private const val STATION_SWITCH_KEY = "isStationSwitch"
        private const val KEEP_BUFFERING_KEY = "keepBuffering"
    }

    private val settings = PreferenceSettings.getInstance()
    private val playbackDataStore = PlaybackDataStore.getInstance()
    private val sollavoDataStore = SollavoDataStore.getInstance()
    private val connectionListener = ConnectionListener(context)
    private val garnoVikSDKHelper = GarnoVikSDKHelper(context)
    /**
     * Construction order matters: playerHelper takes chromecastManager and storePositionHelper
     * takes playerHelper, so each must exist before the next is built.
     */
    private val chromecastManager = ChromecastManager(context, connectionListener, playbackDataStore, settings, this)
    private val playerHelper = PlayerHelper(context, chromecastManager, this, garnoVikSDKHelper)
    private val intentParser = IntentParser(settings, playbackDataStore, sollavoDataStore)
    private val storePositionHelper = StorePositionHelper(context, playerHelper, settings, playbackDataStore)
    private val autoStopHelper = AutoStopHelper(context)
    private val connectionMonitorHelper = ConnectionMonitorHelper(context, connectionListener, this)
    /**
     * The callback given to ReconnectHelper restarts the parsed stream with autoplay on.
     */
    private val reconnectHelper = ReconnectHelper(connectionListener) { startPlayback(true) }
    private val carManager = CarManager(context, carManagerListener)
    private val notificationHelper = NotificationHelper(context)
    /**
     * Set only in start; updateSession and showNotification check isInitialized, so calls made
     * before start do nothing.
     */
    private lateinit var mediaSession: MediaSessionCompat
    private var sleepTimer: Timer? = null
    private var lastStartId = 0

    var playbackState = PlaybackState.INITIAL
        private set
    var isPlayingPreroll = false
        private set
    /**
     * Set by stopPlayback and cleared by startPlayback; while set, an ERROR state does not trigger
     * a reconnect.
     */
    var shouldStop = false
        private set

    val isSeekable get() = playerHelper.isSeekable()
    val bufferedPosition get() = playerHelper.getBufferedPosition()
    val playbackDuration get() = playerHelper.getDuration()
    val playerType get() = playerHelper.getPlayerType()
    val playedPosition get() = playerHelper.getPosition()
    val isPaused get() = playerHelper.isPaused
    val isPlaying get() = playerHelper.isPlaying()

    fun setPlayerPosition(position: Int) = playerHelper.setPosition(position)

    /**
     * Every client may bind: the app's own controllers and the media browsers of cars.
     */
    fun onBindService(intent: Intent) = true

    fun start(scope: LifecycleCoroutineScope): MediaSessionCompat.Token {
        // The session is made active with its callback before the token is handed to the caller.
        mediaSession = MediaSessionCompat(context, TAG).apply {
            setCallback(sessionCallback)
            isActive = true
        }
        chromecastManager.chromecastSetup()
        return mediaSession.sessionToken
    }

    fun stop(scope: LifecycleCoroutineScope) {
        // Playback stops and the notification is cancelled first; the wrapper is released, then
        // playerHelper.releasePlayer runs, and the session is released last.
        stopPlayback(false)
        autoStopHelper.updateStopTimer(false, PlayerWrapper.State.IDLE)
        playerHelper.playerWrapper?.release()
        playerHelper.releasePlayer()
        chromecastManager.chromecastRelease()
        mediaSession.release()
    }

    fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?): MediaBrowserServiceCompat.BrowserRoot =
            carManager.onGetRoot(clientPackageName, clientUid, rootHints)

    fun onLoadChildren(parentId: String, result: MediaBrowserServiceCompat.Result<MutableList<MediaBrowserCompat.MediaItem>>) =
            carManager.onLoadChildren(parentId, result)

    fun onSearch(query: String, extras: Bundle?, result: MediaBrowserServiceCompat.Result<MutableList<MediaBrowserCompat.MediaItem>>) =
            carManager.onSearch(query, result)

    /**
     * @return false when the service has nothing to keep it running
     */
    fun handleAction(intent: Intent?, startId: Int): Boolean {
        lastStartId = startId
        Logger.logD("$TAG: handleAction ${intent?.action}")
        if (intent == null) {
            // restarted by the system: play the latest show again
            intentParser.parseIntent(null)
            // After parseIntent(null), an empty contentStreamUrl answers false, telling the
            // service it has nothing to keep it running.
            if (intentParser.contentStreamUrl.isEmpty()) return false
            startPlayback(true)
            return true
        }
        when (intent.action) {
            Constants.ACTION_PLAY -> {
                intentParser.parseIntent(intent)
                startPlayback(true)
            }
            Constants.ACTION_PREPARE -> {
                intentParser.parseIntent(intent)
                startPlayback(false)
            }
            Constants.ACTION_PAUSE -> pause()
            Constants.ACTION_RESUME -> resume()
            Constants.ACTION_STOP -> {
                // Either extra keeps the session and notification, since another stream follows;
                // stop always answers false.
                stopPlayback(intent.getBooleanExtra(KEEP_BUFFERING_KEY, false) || intent.getBooleanExtra(STATION_SWITCH_KEY, false))
                return false
            }
            Constants.ACTION_CHANGE_URL -> {
                // The new URL replaces the stream in place: any preroll is dropped and the player
                // moves to the stored position for the new URL, without the restart that
                // startPlayback does.
                intentParser.parseIntent(intent)
                isPlayingPreroll = false
                intentParser.updateCurrentStream(false)
                storePositionHelper.currentStreamUrl = intentParser.contentStreamUrl
                playerHelper.changePlayedParams(intentParser, storePositionHelper.getStoredPosition())
            }
            Constants.ACTION_SKIP_TO_NEXT -> skip(intent, 1)
            Constants.ACTION_SKIP_TO_PREVIOUS -> skip(intent, -1)
            // Both end a preroll early and start the content; when no preroll plays they do
            // nothing, but still refresh the notification.
            Constants.ACTION_FORCE_STOP_PREROLL, Constants.ACTION_PLAY_AFTER_AD -> if (isPlayingPreroll) playContent()
            // A missing extra gives a delay of 0, so the timer fires at once.
            Constants.ACTION_SLEEPTIMER_START -> startSleepTimer(intent.getLongExtra(SLEEP_TIMER_KEY, 0))
            Constants.ACTION_SLEEPTIMER_STOP -> cancelSleepTimer()
            Constants.ACTION_MUTE -> playerHelper.setVolume(0f, false)
            Constants.ACTION_UNMUTE -> playerHelper.setVolume(1f, false)
            Constants.ACTION_VOLUME_SET -> playerHelper.setVolume(intent.getFloatExtra(Constants.VOLUME_KEY, 1f), false)
            else -> return false
        }
        // Every handled action except stop re-posts the foreground notification, so the service
        // stays in the foreground.
        showNotification()
        return true
    }

    /**
     * Swiped out of recents: what is not playing ends with the app.
     */
    fun handleOnTaskRemoved() {
        // Only when nothing plays: playback stops, the notification goes, and the Cast session is
        // ended in the background.
        if (!isPlaying) {
            stopPlayback(false)
            chromecastManager.endSessionInTheBackground()
        }
    }

    fun rewindsPlayback(speed: Float) {
        playerHelper.rewindsPlayback(speed)
    }

    fun forceStop(isStop: Boolean) {
        playerHelper.isForcedStop = isStop
    }

    fun setPlayingSpeed(speed: Float, pitch: Float) = playerHelper.setPlayerSpeed(speed, pitch)

    fun saveLatestPlayedStation(position: Int) = storePositionHelper.saveLatestPlayedStation(position)

    /**
     * Plays the parsed stream: its preroll first when it has one, an on-demand show from where it
     * stopped.
     */
    private fun startPlayback(autoPlay: Boolean) {
        shouldStop = false
        // A non-empty preroll URL means the preroll plays first; updateCurrentStream is told so
        // before currentStreamUrl is read.
        isPlayingPreroll = intentParser.prerollUrl.isNotEmpty()
        intentParser.updateCurrentStream(isPlayingPreroll)
        storePositionHelper.currentStreamUrl = intentParser.contentStreamUrl
        // The preroll always starts at 0; the content resumes from the stored position, and only
        // the content gets the position listener.
        val startPosition = if (isPlayingPreroll) 0 else storePositionHelper.getStoredPosition()
        playerHelper.play(intentParser.currentStreamUrl, autoPlay, startPosition)
        if (!isPlayingPreroll) {
            storePositionHelper.startListener(intentParser.contentStreamUrl)
        }
        connectionMonitorHelper.startInternetMonitoring()
        updateSession()
    }

    private fun playContent() {
        // Clearing prerollUrl makes startPlayback take the content branch; playback then always
        // autoplays, even after a prepare-only start.
        intentParser.prerollUrl = ""
        startPlayback(true)
    }

    private fun pause() {
        // The position is saved and its listener stopped before the player pauses; resume starts
        // the listener again.
        storePositionHelper.saveLatestPlayedStation()
        storePositionHelper.cancelListener()
        playerHelper.pause()
    }

    private fun resume() {
        playerHelper.start()
        // isPaused is cleared here by hand; sessionCallback.onPlay reads it to choose between
        // resume and a live start.
        playerHelper.isPaused = false
        storePositionHelper.startListener(intentParser.contentStreamUrl)
    }

    /**
     * @param keepSession another stream follows at once, so the session and notification stay
     */
    private fun stopPlayback(keepSession: Boolean) {
        // shouldStop is raised first, so an ERROR arriving from here on is not retried.
        shouldStop = true
        storePositionHelper.saveLatestPlayedStation()
        storePositionHelper.cancelListener()
        connectionMonitorHelper.stopConnectionMonitor()
        reconnectHelper.clear()
        // The sleep timer is cancelled so it cannot stop a later stream.
        cancelSleepTimer()
        playerHelper.stop()
        if (!keepSession) {
            notificationHelper.cancelPlaybackNotification()
        }
    }

    /**
     * Next or previous podcast of the list that the show came from; a live stream has none.
     */
    private fun skip(intent: Intent, step: Int) {
        intentParser.parseIntent(intent)
        // A live, endless stream has no neighbours.
        if (intentParser.isContinuous) return
        val posts = sollavoDataStore.getPosts(PostsModel.Type.PODCASTS, intentParser.source, false).posts
        // Example with posts [A, B, C] playing B: index 1, step 1 gives C. Playing C, step 1 gives
        // index 3 and getOrNull ends the skip. A stream not in the list gives -1, so next plays A
        // and previous does nothing.
        val current = posts.indexOfFirst { it.show?.streamUrl == intentParser.contentStreamUrl }
        val show = posts.getOrNull(current + step)?.show ?: return
        // Autoplay unless the player was paused when the button was pressed.
        playShow(show, intentParser.playerState != PlayerWrapper.State.PAUSED)
    }

    private fun playShow(show: ShowModel, autoPlay: Boolean) {
        // The show is recorded as played before its URL is checked; a show without a stream URL is
        // recorded but not played.
        playbackDataStore.setPlayedShow(show)
        intentParser.contentStreamUrl = show.streamUrl ?: return
        intentParser.prerollUrl = ""
        // Only a show that is both live and endless counts as continuous, which later blocks
        // skipping.
        intentParser.isContinuous = show.isLive && show.isEndless
        startPlayback(autoPlay)
    }

    private fun startSleepTimer(delayMillis: Long) {
        // Cancelling first keeps at most one timer.
        cancelSleepTimer()
        sleepTimer = Timer().apply {
            schedule(object : TimerTask() {
                override fun run() {
                    // TimerTask runs on the Timer's own thread, so the stop is posted to the main
                    // thread.
                    Handler(Looper.getMainLooper()).post { stopPlayback(false) }
                }
            }, delayMillis)
        }
    }

    private fun cancelSleepTimer() {
        sleepTimer?.cancel()
        sleepTimer = null
    }

    override fun onStateChanged(player: PlayerWrapper?, newState: PlayerWrapper.State, message: String?) {
        Logger.logD("$TAG: player state $newState")
        // Every state, from the local player or Cast, first updates the auto-stop timer.
        autoStopHelper.updateStopTimer(intentParser.isContinuous, newState)
        when (newState) {
            PlayerWrapper.State.STARTED -> reconnectHelper.hadAnySuccess = true
            // The end of a preroll starts the content; the end of content saves the position.
            PlayerWrapper.State.PLAYBACK_COMPLETE -> if (isPlayingPreroll) playContent() else storePositionHelper.saveLatestPlayedStation()
            // A failure reconnects only when playback was not stopped on purpose and
            // ReconnectHelper allows it for this kind of stream.
            PlayerWrapper.State.ERROR -> if (!shouldStop && reconnectHelper.shouldAutoReconnect(intentParser.isContinuous)) {
                reconnectHelper.attemptReconnect()
            }
            else -> Unit
        }
        playbackState = PlaybackState.convert(newState)
        // setPackage limits the broadcast to this app's own receivers.
        context.sendBroadcast(Intent(Constants.MESSAGE_PLAYBACK_STATE_CHANGED)
                .setPackage(context.packageName)
                .putExtra(Constants.PLAYBACK_STATE_EXTRA_KEY, playbackState)
                .putExtra(Constants.PLAYBACK_ERROR_KEY, message))
        updateSession()
        // Only STARTED and PAUSED post the notification, so isPlaying decides whether it is
        // ongoing.
        if (newState == PlayerWrapper.State.STARTED || newState == PlayerWrapper.State.PAUSED) {
            showNotification()
        }
    }

    private fun updateSession() {
        if (!::mediaSession.isInitialized) return
        val show = playbackDataStore.playedShow
        // Without a played show, the station name is the title.
        mediaSession.setMetadata(MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, show?.name ?: sollavoDataStore.currentStationName)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, show?.description)
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, playbackDuration.toLong())
                .build())
        // States without a session counterpart, such as INITIAL, show as STOPPED.
        val state = when (playbackState) {
            PlaybackState.PLAYING -> PlaybackStateCompat.STATE_PLAYING
            PlaybackState.LOADING -> PlaybackStateCompat.STATE_BUFFERING
            PlaybackState.PAUSED -> PlaybackStateCompat.STATE_PAUSED
            PlaybackState.ERROR -> PlaybackStateCompat.STATE_ERROR
            else -> PlaybackStateCompat.STATE_STOPPED
        }
        // The position is read from the player and reported at speed 1.
        mediaSession.setPlaybackState(PlaybackStateCompat.Builder()
                .setState(state, playedPosition.toLong(), 1f)
                .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE or PlaybackStateCompat.ACTION_PLAY or
                        PlaybackStateCompat.ACTION_PAUSE or PlaybackStateCompat.ACTION_STOP or
                        PlaybackStateCompat.ACTION_SKIP_TO_NEXT or PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS or
                        PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID or PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH)
                .build())
    }

    private fun showNotification() {
        if (!::mediaSession.isInitialized) return
        val show = playbackDataStore.playedShow
        // Each call hands the notification to onStartForeground, which keeps the service in the
        // foreground; ongoing follows isPlaying.
        actionHandler.onStartForeground(NotificationHelper.PLAYBACK_NOTIFICATION_ID, notificationHelper.createPlaybackNotification(
                mediaSession, show?.name ?: sollavoDataStore.currentStationName, show?.description, isPlaying))
    }

    /**
     * The show on air of a station picked in the media browser: it plays once it arrives.
     */
    private val stationShowListener = object : DataStore.ModelsListener {
        override fun onModelFetched(notificationName: String?, model: Any?) {
            // It unregisters itself on the first result, success or failure, so one pick plays at
            // most once.
            sollavoDataStore.unregisterListener(this, SollavoDataStore.CURRENT_SHOW_NOTIFICATION)
            PlaybackServiceHelper.playLive(context)
        }

        override fun onModelFetchFailed(notificationName: String?, error: Throwable?) =
                sollavoDataStore.unregisterListener(this, SollavoDataStore.CURRENT_SHOW_NOTIFICATION)
    }

    /**
     * Media buttons, the notification and cars.
     */
    private val sessionCallback = object : MediaSessionCompat.Callback() {
        override fun onPlay() {
            // A paused player resumes; anything else starts the live stream.
            if (isPaused) PlaybackServiceHelper.resume(context) else PlaybackServiceHelper.playLive(context)
        }

        override fun onPause() = PlaybackServiceHelper.pause(context)

        override fun onStop() = PlaybackServiceHelper.stop(context)

        override fun onSkipToNext() = PlaybackServiceHelper.nextButtonPressed(context)

        override fun onSkipToPrevious() = PlaybackServiceHelper.previousButtonPressed(context)

        override fun onPlayFromMediaId(mediaId: String, extras: Bundle?) {
            // A station id sets the current station, then plays once its current show has been
            // fetched.
            if (mediaId.startsWith(CarManager.STATION_PREFIX)) {
                sollavoDataStore.setCurrentStationId(mediaId.removePrefix(CarManager.STATION_PREFIX))
                sollavoDataStore.registerListener(stationShowListener, SollavoDataStore.CURRENT_SHOW_NOTIFICATION)
                sollavoDataStore.fetchCurrentShow()
            } else {
                // Any other id is looked up as a post; an id with no listed post, such as the
                // podcasts folder, does nothing.
                carManager.findPost(mediaId)?.show?.let {
                    PlaybackServiceHelper.play(context, it)
                    playbackDataStore.setPlayedShow(it)
                }
            }
        }
    }

    /**
     * Answer for ChromecastManager: true only when the local ExoPlayer wrapper is the current one
     * and plays.
     */
    override fun isOtherPlaying() = playerHelper.playerWrapper is ExoPlayerWrapper && playerHelper.isPlaying()

    override fun isOtherBuffering() = playerHelper.playerWrapper is ExoPlayerWrapper && playerHelper.isBuffering()

    override fun onCastPlayingAfterReconnect() {
        playerHelper.resetPlayerIfNeeded()
    }

    override fun onCastDisconnected() {
        playerHelper.resetPlayerIfNeeded()
    }

    /**
     * The position is saved before the player stops.
     */
    override fun onOtherPlayerShouldStop() {
        storePositionHelper.saveLatestPlayedStation()
        playerHelper.stop()
    }

    /**
     * Cast states go through the same path as the local player's.
     */
    override fun onCastStateChanged(player: PlayerWrapper?, state: PlayerWrapper.State, extra: String?) =
            onStateChanged(player, state, extra)

    override fun onConnectionGone() = playerHelper.connectionGone()

    /**
     * Both the local player and the Cast manager are told.
     */
    override fun onConnectionBack() {
        playerHelper.connectionBack()
        chromecastManager.connectionBack()
    }

    override fun onFailedToConnect() {
        // The session is kept, and since stopPlayback sets shouldStop, the ERROR reported next
        // with "No connection" does not reconnect.
        stopPlayback(true)
        onStateChanged(playerHelper.playerWrapper, PlayerWrapper.State.ERROR, "No connection")
    }
}
