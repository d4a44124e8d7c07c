/*
 * A media browser service that forwards every browse, search, playback and state query to one
 * lazily created PlaybackManager, passing itself as that manager's callback target. A
 * ServiceLifecycleDispatcher turns the service callbacks into lifecycle events, and its coroutine
 * scope is what the manager is started and stopped with. onCreate starts the manager and publishes
 * the session token it returns, onStartCommand hands each intent to the manager, and onDestroy
 * stops it. The service tries to stop itself when an action is not handled, unless audio is
 * playing.
 */
package com.sollavo.core.player.playback

import android.annotation.SuppressLint
import android.app.Notification
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.support.v4.media.MediaBrowserCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ServiceLifecycleDispatcher
import androidx.lifecycle.coroutineScope
import androidx.media.MediaBrowserServiceCompat
import com.sollavo.core.player.car.CarManager
import com.sollavo.core.player.listeners.ActionHandlerListener
import com.sollavo.core.utils.Logger
import kotlin.jvm.JvmOverloads

/**
 * Media browser service that delegates the playback work to [PlaybackManager].
 */
class PlaybackService : MediaBrowserServiceCompat(), CarManager.CarManagerListener, ActionHandlerListener, LifecycleOwner {

    companion object {
        /**
         * Set in onCreate and never cleared, so it may still point to a destroyed service.
         */
        @JvmStatic
        var instance: PlaybackService? = null
            private set

        private val TAG = PlaybackService::class.java.simpleName

        @JvmStatic
        var shouldReload = true
    }

    /**
     * Each onServicePre* call below must run before the matching super call, so that getLifecycle
     * and the coroutine scope taken from it follow the service's own callbacks.
     */
    private val mDispatcher: ServiceLifecycleDispatcher = ServiceLifecycleDispatcher(this)

    /**
     * Only API 29 and above accept a foreground service type, so media playback is declared there
     * and the two-argument overload is used below it.
     */
    private fun startForegroundInternal(notificationID: Int, notification: Notification) {
        Logger.logD(TAG + ": Trying to start service foreground with notification")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(notificationID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
        } else {
            startForeground(notificationID, notification)
        }
    }

    /**
     * The service itself is passed for all three constructor arguments. The manager is built on
     * first access, normally the start call in onCreate.
     */
    private val playbackManager by lazy {
        PlaybackManager(this, this, this)
    }

    fun canSeek() = playbackManager.isSeekable

    fun getBufferedPosition(): Int = playbackManager.bufferedPosition

    fun getDuration(): Int = playbackManager.playbackDuration

    /**
     * The lifecycle is owned by the dispatcher, not by a registry kept in this class.
     */
    override fun getLifecycle(): Lifecycle {
        return mDispatcher.lifecycle
    }

    override fun getPackageName(): String = super.getPackageName()

    fun getPlaybackState(): PlaybackState = playbackManager.playbackState

    fun getPlayerType(): PlayerType = playbackManager.playerType

    fun getPlayingPreroll(): Boolean = playbackManager.isPlayingPreroll

    fun getPosition(): Int = playbackManager.playedPosition

    fun setPosition(position: Int) = playbackManager.setPlayerPosition(position)

    fun getShouldStopFlag(): Boolean = playbackManager.shouldStop

    fun isPaused(): Boolean = playbackManager.isPaused

    fun isPlaying(): Boolean = playbackManager.isPlaying

    override fun notifyChildren(parentId: String) {
        notifyChildrenChanged(parentId)
    }

    /**
     * Binding succeeds only when the manager accepts the intent. Returning null gives the client
     * no binder.
     */
    override fun onBind(intent: Intent): IBinder? {
        mDispatcher.onServicePreSuperOnBind()

        Logger.logD("$TAG: Playback service onBind has been called")
        return if (playbackManager.onBindService(intent)) {
            super.onBind(intent)
        } else {
            null
        }
    }

    /**
     * instance is set before the manager starts. The session token comes from start(), so browser
     * clients can connect only after it has run.
     */
    override fun onCreate() {
        mDispatcher.onServicePreSuperOnCreate()
        super.onCreate()
        Logger.logD("$TAG: onCreate")
        instance = this
        sessionToken = playbackManager.start(lifecycle.coroutineScope)
    }

    /**
     * The manager is stopped with the lifecycle scope before super.onDestroy runs.
     */
    override fun onDestroy() {
        mDispatcher.onServicePreSuperOnDestroy()
        Logger.logD("$TAG: Playback service onDestroy. Call stop()")
        playbackManager.stop(lifecycle.coroutineScope)

        super.onDestroy()
    }

    /**
     * The manager decides which root, if any, each client package and uid receives.
     */
    override fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?): BrowserRoot {
        val root = playbackManager.onGetRoot(clientPackageName, clientUid, rootHints)
        Logger.logD("Car root: " + root)
        return root
    }

    override fun onLoadChildren(
        parentId: String,
        result: Result<MutableList<MediaBrowserCompat.MediaItem>>
    ) {
        Logger.logD("$TAG: OnLoadChildren: parentMediaId=$parentId")
        playbackManager.onLoadChildren(parentId, result)
    }

    @SuppressLint("StaticFieldLeak")
    override fun onSearch(
        query: String,
        extras: Bundle?,
        result: Result<MutableList<MediaBrowserCompat.MediaItem>>
    ) {
        playbackManager.onSearch(query, extras, result)
    }

    @Deprecated("Deprecated in Java")
    @Suppress("DEPRECATION")
    override fun onStart(intent: Intent?, startId: Int) {
        mDispatcher.onServicePreSuperOnStart()
        super.onStart(intent, startId)
    }

    /**
     * super must run first, since it calls onStart and so moves the lifecycle to STARTED.
     * START_STICKY is returned on every path, including when the action was not handled and a stop
     * was tried.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Logger.logD("$TAG: onStartCommand has been called for service ID: $startId")
        // super calls onStart, which takes the lifecycle to STARTED
        super.onStartCommand(intent, flags, startId)
        if (!playbackManager.handleAction(intent, startId)) {
            onStopForeground(startId)
        }
        return START_STICKY
    }

    override fun onStartForeground(notificationID: Int, notification: Notification) {
        startForegroundInternal(notificationID, notification)
    }

    /**
     * stopSelf(startId) stops only if startId is the most recent start request. For example, with
     * commands 1 and 2 delivered, stopSelf(1) leaves the service running. A startId of zero or
     * less stops the service unconditionally.
     */
    override fun onStopForeground(startId: Int) {
        // don't kill service if playing
        if (!playbackManager.isPlaying) {
            Logger.logD("$TAG: Stop self")
            if (startId > 0) {
                stopSelf(startId)
            } else {
                stopSelf()
            }
        }
    }

    override fun onTaskRemoved(rootIntent: Intent) {
        super.onTaskRemoved(rootIntent)
        Logger.logD("$TAG: onTaskRemoved")

        // called when removing application from recent menu
        playbackManager.handleOnTaskRemoved()
    }

    override fun onUnbind(intent: Intent): Boolean {
        Logger.logD("$TAG: onUnbind")
        return super.onUnbind(intent)
    }

    fun rewindsPlayback(speed: Float) {
        playbackManager.rewindsPlayback(speed)
    }

    fun setForcedStop(isStop: Boolean) {
        playbackManager.forceStop(isStop)
    }

    fun setPlayerSpeed(speed: Float, pitch: Float) {
        playbackManager.setPlayingSpeed(speed, pitch)
    }

    @JvmOverloads
    fun saveLatestPlayedStation(position: Int? = getPosition()) {
        playbackManager.saveLatestPlayedStation(position!!)
    }
}
