/*
 * Tracks Google Cast connection changes and decides, on each one, whether local playback should
 * stop, playback should start on the cast device, or the last route should be selected again.
 * chromecastSetup registers a listener that sends CONNECTING, CONNECTED and the disconnected
 * states to three handlers. The handlers share the flags needContinueToPlay, wasConnectedToCast
 * and needPlayerCreation, and the remembered selectedRoute. A repeating timer ends an idle session
 * once the app is in the background, and getCastPlayer builds the cast player on demand after a
 * connection. chromecastSetup has to run first, because until then there is no session manager,
 * and chromecastRelease undoes it.
 */
package com.sollavo.core.player.chromecast

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.TextUtils

import androidx.mediarouter.media.MediaRouter

import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastState
import com.google.android.gms.cast.framework.CastStateListener
import com.google.android.gms.cast.framework.SessionManager
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.core.clients.PlaybackDataStore
import com.sollavo.core.models.ShowModel
import com.sollavo.core.player.Constants
import com.sollavo.core.player.playback.PlaybackServiceHelper
import com.sollavo.core.player.playback.PlayerWrapper
import com.sollavo.core.utils.ConnectionListener
import com.sollavo.core.utils.Logger
import com.sollavo.core.utils.SollavoApplication
import com.sollavo.v2.common.PreferenceSettings

import java.util.Timer
import java.util.TimerTask

class ChromecastManager(private val context: Context,
                        private val connectionHelper: ConnectionListener,
                        private val playbackDataStore: PlaybackDataStore,
                        private val settings: PreferenceSettings,
                        private val callback: ChromecastManagerCallback) {

    /**
     * The host implements these hooks: it reports whether its own player is busy, is told to stop
     * that player, and receives cast state changes.
     */
    interface ChromecastManagerCallback {
        fun isOtherPlaying(): Boolean
        fun isOtherBuffering(): Boolean
        fun onCastPlayingAfterReconnect()
        fun onCastDisconnected()
        fun onOtherPlayerShouldStop()
        fun onCastStateChanged(player: PlayerWrapper?, state: PlayerWrapper.State, extra: String?)
    }

    private var appVisibilityTimer = Timer()
    private var castStateListener: CastStateListener? = null
    private var sessionManager: SessionManager? = null
    private var castPlayer: CastPlayerWrapper? = null
    private var selectedRoute: MediaRouter.RouteInfo? = null
    /**
     * Set when playback was interrupted and should resume once a cast session comes back; it is
     * cleared when that playback starts or the cast device is already playing.
     */
    var needContinueToPlay = false
    /**
     * Separates a real disconnection from the NOT_CONNECTED or NO_DEVICES_AVAILABLE states
     * reported before any connection; it becomes true on CONNECTED and false only on a manual
     * disconnect while online.
     */
    private var wasConnectedToCast = false
    /**
     * One-shot flag consumed by getCastPlayer, so a new CastPlayerWrapper is built at most once
     * per connection.
     */
    private var needPlayerCreation = false

    /**
     * Computed once at construction; when false, setup registers nothing and every handler returns
     * early.
     */
    private val isCastApiAvailable = (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) && SollavoDataStore.getInstance().isChromecastEnabled

    private val mediaRouter: MediaRouter = MediaRouter.getInstance(context)

    companion object {
        private const val TAG = "ChromecastHelper"
    }

    private fun checkInternetConnection() = connectionHelper.checkConnection()

    /**
     * Any exception from the shared instance lookup is swallowed and becomes null, so every caller
     * uses safe calls instead of try blocks.
     */
    private fun getCastContext(): CastContext? {
        var castContext: CastContext? = null
        try {
            castContext = CastContext.getSharedInstance(context)
        } catch (ignored: Exception) {
        }
        return castContext
    }

    /**
     * False before setup or after a failed setup, because sessionManager is then null.
     */
    fun activeConnectionExists(): Boolean {
        val currentSession = sessionManager?.currentCastSession
        return isCastApiAvailable && currentSession != null && currentSession.isConnected
    }

    fun chromecastSetup(){
        if (isCastApiAvailable) {
            try {
                // A repeated setup first undoes the previous one.
                chromecastRelease()
                startAppVisibilityTimer()
                sessionManager = getCastContext()?.sessionManager
                // The state listener is registered only when a session manager was obtained.
                sessionManager?.let {
                    getCastContext()?.addCastStateListener(CastStateListener { state ->
                        when (state) {
                            CastState.NO_DEVICES_AVAILABLE, CastState.NOT_CONNECTED ->
                                handleDisconnectedState(state)

                            CastState.CONNECTING ->
                                handleConnectingState()

                            CastState.CONNECTED ->
                                handleConnectedState()
                        }
                    }.also { castStateListener = it })
                }
            } catch (e: Exception) {
                e.printStackTrace()
                sessionManager = null
            }
        }
    }

    /**
     * Undoes chromecastSetup: the visibility timer stops and the cast context forgets the state
     * listener, so a discarded manager neither polls nor handles cast states.
     */
    fun chromecastRelease() {
        appVisibilityTimer.cancel()
        castStateListener?.let { getCastContext()?.removeCastStateListener(it) }
        castStateListener = null
    }

    fun connectionBack() {
        Logger.logD("Cast manager. Connection back. Need to select previously connected route")
        // Reselection happens only when a play was interrupted, so a reconnect does not recast on
        // its own.
        if (isCastApiAvailable && needContinueToPlay) {
            selectLastConnectedRoute()
        }
    }

    private fun handleConnectingState() {
        if (!isCastApiAvailable) {
            Logger.logD("Cast is not available. Cannot handle CONNECTING state")
            return
        }
        Logger.logD("$TAG: CastContext.CastStateListener() - CONNECTING")

        //if other player playing stop, playing cast
        if (callback.isOtherPlaying() ||
                callback.isOtherBuffering() ||
                PlaybackServiceHelper.isBuffering() ||
                PlaybackServiceHelper.isPlaying() ||
                PlaybackDataStore.getInstance().shouldAutoPlay()) {
            callback.onOtherPlayerShouldStop()
            needContinueToPlay = true
            updatePlaybackState(PlayerWrapper.State.PREPARING)
            Logger.logD("$TAG: CastContext.CastStateListener() - App is playing. Stop playing and set player to buffering state")
        } else {
            if (!checkInternetConnection() && TextUtils.equals(PlaybackServiceHelper.getLastAction(), Constants.ACTION_PLAY)) {
                //no Internet while the last action was play: keep preparing
                Logger.logD("$TAG: CastContext.CastStateListener() - App is not playing, but the last action - ACTION_PLAY and no Internet. Continue preparing")
                needContinueToPlay = true
                updatePlaybackState(PlayerWrapper.State.PREPARING)
                // Setting the last action to stop means a second offline CONNECTING event takes
                // neither branch, and unselecting the route drops the pending cast connection.
                PlaybackServiceHelper.setLastAction(Constants.ACTION_STOP)
                unselectRouter()
            }
        }
    }

    private fun handleDisconnectedState(state: Int) {
        if (!isCastApiAvailable) {
            Logger.logD("Cast is not available. Cannot handle DISCONNECTING/DISCONNECTED states")
            return
        }
        // Before the first CONNECTED, a disconnected state only clears needContinueToPlay and does
        // not call the host.
        if (wasConnectedToCast) {
            val isInternetAvailable = checkInternetConnection()
            Logger.logD("$TAG: CastContext.CastStateListener() - NO_DEVICES_AVAILABLE || NOT_CONNECTED")
            // Example: offline with last action ACTION_PLAY sets the flag, so a later
            // connectionBack reselects the route. Online with the flag already set reselects at
            // once.
            if (!isInternetAvailable && PlaybackServiceHelper.getLastAction() == Constants.ACTION_PLAY) {
                needContinueToPlay = true
            } else if (needContinueToPlay && isInternetAvailable) {
                selectLastConnectedRoute()
            }
            // NOT_CONNECTED while online counts as a user disconnect and forgets the route.
            // NO_DEVICES_AVAILABLE, or any state while offline, keeps selectedRoute for a later
            // reconnection.
            if (state == CastState.NOT_CONNECTED && isInternetAvailable) {
                Logger.logD("$TAG: Disconnected from Chromecast manually")
                wasConnectedToCast = false
                selectedRoute = null
            }
            callback.onCastDisconnected()
        } else {
            needContinueToPlay = false
        }
    }

    private fun handleConnectedState() {
        if (!isCastApiAvailable) {
            Logger.logD("Cast is not available. Cannot handle CONNECTED state")
            return
        }
        needPlayerCreation = true
        wasConnectedToCast = true
        // Remembered so selectLastConnectedRoute can return to this device after a drop.
        selectedRoute = mediaRouter.selectedRoute
        Logger.logD("$TAG: CastContext.CastStateListener() - CONNECTED")
        val handler = Handler(Looper.getMainLooper())
        // The remote client is checked 500 ms after the connection on the main thread. A playing
        // receiver means the session resumed; otherwise pending or autoplay playback starts here,
        // or the local service is stopped.
        handler.postDelayed({
            val isPlaying = isPLaying()
            Logger.logD("Is cast really playing: $isPlaying")
            if (isPlaying) {
                needContinueToPlay = false
                settings.getLatestShow()?.let {
                    playbackDataStore.setPlayedShow(it)
                }
                callback.onCastPlayingAfterReconnect()
            } else if ((needContinueToPlay || PlaybackDataStore.getInstance().shouldAutoPlay()) && !SollavoApplication.isAppBackground()) {
                val currentShow: ShowModel? = playbackDataStore.playedShow
                currentShow?.let {
                    needContinueToPlay = false
                    Logger.logD("$TAG: CastContext.CastStateListener() - Autoplay is ON. Start playing show:" + it.name)
                    PlaybackServiceHelper.play(context, it)
                    playbackDataStore.setPlayedShow(it)
                }
            } else {
                PlaybackServiceHelper.stop(context, false)
            }
        }, 500)
    }

    private fun selectLastConnectedRoute() {
        // With one route or none, nothing is selected.
        if (mediaRouter.routes.size > 1) {
            // The stored route object may no longer be in the list, so it is matched by id first,
            // then the default route is used.
            if (!mediaRouter.routes.contains(selectedRoute)) {
                //Last selected route is not valid any more
                if (selectedRoute != null) {
                    Logger.logD("$TAG: Previously selected Chromecast route is NOT valid. Search for the same route by id and select it")
                    for (route in mediaRouter.routes) {
                        if (route.id == selectedRoute?.id) {
                            mediaRouter.selectRoute(route)
                            return
                        }
                    }
                }
                Logger.logD("$TAG: Previously selected Chromecast route not found. Select default route")
                for (route in mediaRouter.routes) {
                    if (route.isDefault) {
                        mediaRouter.selectRoute(route)
                        return
                    }
                }
            } else {
                Logger.logD("$TAG: Previously selected Chromecast route is valid. Select it")
                // Reaching here means the list contains selectedRoute; the list holds no null
                // routes, so the value is non-null.
                mediaRouter.selectRoute(selectedRoute!!)
            }
        }

    }

    private fun unselectRouter() {
        if (isCastApiAvailable) {
            mediaRouter.unselect(MediaRouter.UNSELECT_REASON_STOPPED)
        }
    }


    private fun startAppVisibilityTimer() {
        if (!isCastApiAvailable) {
            Logger.logD("Cast is not available. Cannot handle startAppVisibilityTimer")
            return
        }
        // A cancelled Timer cannot be scheduled again, so each setup creates a new one.
        appVisibilityTimer = Timer()
        // First check after 5 seconds, then every 5 seconds, on the timer's own thread.
        appVisibilityTimer.schedule(object : TimerTask() {
            override fun run() {
                if (SollavoApplication.isAppBackground()) {
                    // The timer is not restarted here; only a new chromecastSetup call creates a
                    // fresh one, and chromecastRelease stops it.
                    appVisibilityTimer.purge()
                    appVisibilityTimer.cancel()
                    Logger.logD("$TAG: AppVisibilityTimer AppEnteredBackground")
                    val handler = Handler(Looper.getMainLooper())
                    // Posted to the main looper because the player checks and the session call run
                    // off the timer thread.
                    handler.post {
                        // Kill Cast if Active - and is not playing
                        if (!callback.isOtherPlaying() && !callback.isOtherBuffering() && !PlaybackServiceHelper.isBuffering() && !PlaybackServiceHelper.isPlaying() && sessionManager != null) {
                            endCurrentSession()
                        }
                    }
                } else {
                    Logger.logD("APPLICATION IS IN THE FOREGROUND")
                }
            }
        }, 5000, 5000)
    }

    fun endSessionInTheBackground() {
        if (SollavoApplication.isAppBackground()) {
            endCurrentSession()
        }
        // If a connection had existed, the next getCastPlayer call builds a new player for the
        // current session.
        needPlayerCreation = wasConnectedToCast
    }

    /**
     * True only with an active connection whose remote media client reports playing; a missing
     * client counts as not playing.
     */
    fun isPLaying(): Boolean {
        if (activeConnectionExists()) {
            if (getCastContext()?.sessionManager?.currentCastSession?.remoteMediaClient?.isPlaying != true) {
                return false
            }else {
                return true
            }
        }else {
            return false
        }
    }

    fun endCurrentSession() {
        if (isCastApiAvailable) {
            // endCurrentSession(true) also stops casting on the receiver; a disconnected or
            // missing session is left alone.
            if (sessionManager?.currentCastSession != null && sessionManager?.currentCastSession!!.isConnected) {
                sessionManager!!.endCurrentSession(true)
                Logger.logD("$TAG: CastContext.AppVisibilityListener(). App not playing and sessionManager is not null and connected to Chromecast. End current session")
            }
        }
    }

    /**
     * A null player is passed when no session exists. Calling getCastPlayer here may also create
     * the player.
     */
    private fun updatePlaybackState(state: PlayerWrapper.State) {
        if (getCastPlayer() != null) {
            callback.onCastStateChanged(getCastPlayer(), state, null)
        } else {
            callback.onCastStateChanged(null, state, null)

        }
    }

    /**
     * Returns the cached player when no new one is flagged, so the player from an earlier session
     * is returned until the next connection.
     */
    fun getCastPlayer(): CastPlayerWrapper? {
        val session = sessionManager
        if (session != null && needPlayerCreation) {
            needPlayerCreation = false
            // keep the new player so later calls return the same instance
            castPlayer = CastPlayerWrapper(context, session)
        }
        return castPlayer
    }
}
