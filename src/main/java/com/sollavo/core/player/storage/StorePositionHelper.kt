/*
 * Persists playback positions so playback can resume where it stopped. startListener records the
 * stream URL and starts a timer that, every five seconds on the main thread, reads the player's
 * position and duration and writes them through PreferenceSettings, keyed by stream URL and by
 * downloaded-file URI; cancelListener stops it. getStoredPosition reads the same keys back. In
 * on-demand-only mode a single last-played show record holding its position replaces the per-URL
 * entries. currentStreamUrl is shared by the timer path and getStoredPosition, so it must be set
 * before positions are looked up.
 */
package com.sollavo.core.player.storage

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.TextUtils

import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.core.clients.PlaybackDataStore
import com.sollavo.core.clients.ShowsDownloadManager
import com.sollavo.core.models.PodcastOnlyModel
import com.sollavo.core.models.ShowModel
import com.sollavo.core.player.playback.PlaybackService
import com.sollavo.core.player.playback.PlayerHelper
import com.sollavo.core.utils.Logger
import com.sollavo.v2.common.PreferenceSettings

import java.util.Timer
import java.util.TimerTask

import org.json.JSONException

class StorePositionHelper(
    private val context: Context,
    private val playerHelper: PlayerHelper,
    private val settings: PreferenceSettings,
    private val playbackDataStore: PlaybackDataStore
) {

    /**
     * True while the timer task is scheduled; it blocks double scheduling and makes cancelListener
     * do nothing otherwise.
     */
    private var isListening: Boolean = false
    /**
     * Replaced by a fresh Timer in startListener, because a cancelled java.util.Timer cannot
     * schedule new tasks.
     */
    private var timer = Timer()

    /**
     * Refreshed from the player on every save and used to find the downloaded file and the show's
     * remote URL.
     */
    private var show: ShowModel? = null

    var currentStreamUrl = ""

    /**
     * Any scheme other than http or https counts as local, including a missing scheme such as a
     * bare path.
     */
    private fun isLocalFileStream(stream: String?) = Uri.parse(stream).let {
        return@let it.scheme != "http" && it.scheme != "https"
    }

    /**
     * Any failure while reading the client features falls back to false, which selects the per-URL
     * storage path.
     */
    private val isOnDemandOnly get() = try {
            SollavoDataStore.getInstance().clientFeatures.isOnDemandOnly
        } catch (e: Exception) { false}

    private fun savePosition(streamUrl: String?, position: Int, duration: Int) =
            settings.saveShowPosition(streamUrl, position, duration)

    fun cancelListener(){
        if (isListening){
            timer.purge()
            timer.cancel()
            isListening = false
        }
    }

    /**
     * In on-demand-only mode the saved show's position is returned only if its URL matches
     * currentStreamUrl or no URL is set yet; otherwise, or with no saved show, the result is 0.
     */
    fun getStoredPosition(): Int {
        if (isOnDemandOnly) {
            val lastPlayedShow = settings.lastPlayedShow
            if (lastPlayedShow?.playedShow != null) {
                return if (TextUtils.equals(lastPlayedShow.playedShow.streamUrl, currentStreamUrl) || TextUtils.isEmpty(currentStreamUrl)) {
                    lastPlayedShow.playedPosition
                } else {
                    0
                }
            }
        } else {
            // In per-URL mode, having no played show or playing an endless live stream resumes at
            // 0.
            val playedShow = playbackDataStore.playedShow ?: return 0

            val isStreamEndlessStream = playedShow.isLive && playedShow.isEndless

            val downloadsManager = ShowsDownloadManager.getInstance(context)
            // status 2: the show is available as a downloaded file
            val isFileAvailable = downloadsManager.getStatus(playedShow) == ShowsDownloadManager.STATUS_DOWNLOADED
            if (isStreamEndlessStream) {
                return 0
            }
            // A downloaded show is looked up by its local URI, which matches the key
            // saveLatestPlayedStation writes while the file plays.
            return if (!isFileAvailable) {
                settings.getShowPosition(playedShow.streamUrl)
            } else {
                settings.getShowPosition(downloadsManager.getLocalURI(playedShow))
            }
        }
        return 0
    }

    /**
     * Replaces the saved on-demand-only record with this show at position 0, unfinished and
     * stamped with the current time.
     */
    fun refreshOnDemandOnlyShow(show: ShowModel?) {
        try {
            if (isOnDemandOnly) {
                val model = PodcastOnlyModel(0, show, System.currentTimeMillis(), false)
                settings.saveShow(model)
            }
        } catch (exc: Exception) {
            exc.printStackTrace()
        }
    }

    fun saveLatestPlayedStation() {
        saveLatestPlayedStation(playerHelper.getPosition())
    }

    /**
     * Keeps the given position only when the previously saved show has the same stream URL; for
     * example, saved URL A, new show URL B and position 42000 store 0. A null show saves nothing.
     */
    fun setLatestPlayedShow(position: Int, show: ShowModel?, timeStampMillis:Long, isShowFinished: Boolean) {
        show ?: return
        try {
            val lastPlayedShow = settings.lastPlayedShow
            val model = if (lastPlayedShow?.playedShow != null) {
                if (TextUtils.equals(lastPlayedShow.playedShow.streamUrl, show.streamUrl)) {
                    PodcastOnlyModel(position, show, timeStampMillis, isShowFinished)
                } else {
                    PodcastOnlyModel(0, show, timeStampMillis, isShowFinished)
                }
            } else {
                PodcastOnlyModel(0, show, timeStampMillis, isShowFinished)
            }
            settings.saveShow(model)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

    }

    /**
     * Starts at most one periodic save, first after 5000 ms and then every 5000 ms. The task posts
     * to the main looper, so saving runs on the main thread and not on the timer thread.
     */
    fun startListener(streamUrl: String?){
        if (isListening) {
            Logger.logD("Position listener is already listening. Skip ne setup")
            return
        }

        val task = object: TimerTask(){
            override fun run() {
                Handler(Looper.getMainLooper()).post {
                    Logger.logD("Trying to store last played position...")
                    saveLatestPlayedStation()
                }
            }

        }
        // Without a played show or a non-empty URL there is nothing to track, so any running
        // listener is stopped instead.
        if ((playerHelper.playedShow() != null) && (streamUrl?.isNotEmpty() == true)){
            currentStreamUrl = streamUrl
            isListening = true

            timer = Timer()
            timer.schedule(task, 5000, 5000)
        } else {
            cancelListener()
        }
    }

    /**
     * Skips saving after a forced stop, or when the position is negative or the duration is not
     * positive.
     */
    fun saveLatestPlayedStation(position:Int) {
        show = playerHelper.playedShow()

        if (playerHelper.isForcedStop){
            Logger.logD("StorePositionHelper: No need to store position. Player was stopped forcibly")
            return
        }

        val duration = playerHelper.getDuration()

        if (position < 0 || duration <= 0) {
            Logger.logD("StorePositionHelper: Cannot store position. Nothing was played")
            return
        }

        // Counts as finished when fewer than 1000 remain; for example, duration 300000 and
        // position 299500 leave 500, so the show is finished.
        val isFinished = (duration-position) < 1000

        if(isOnDemandOnly){
            // On-demand-only mode records the show from the data store, and only while
            // PlaybackService.shouldReload is set.
            if(PlaybackService.shouldReload){
                setLatestPlayedShow(position, playbackDataStore.playedShow,
                        System.currentTimeMillis(), isFinished)
            }
        }
        else if (currentStreamUrl.isNotEmpty()) {
            if (!isFinished) {
                Logger.logD("StorePositionHelper: Show is not finished. Store the last played position. ")
                // Without a show, the current URL is the only possible key.
                val localURI: String? = if (show != null) {
                    ShowsDownloadManager.getInstance(context).getLocalURI(show)
                } else {
                    savePosition(currentStreamUrl, position, duration)
                    return
                }
                // For a show that is not downloaded, a local current URL is swapped for the show's
                // remote URL, so the position is stored under the remote URL.
                if (localURI.isNullOrEmpty()) {
                    if (isLocalFileStream(currentStreamUrl)){
                        savePosition(show?.streamUrl, position, duration)
                    } else {
                        savePosition(currentStreamUrl, position, duration)
                    }
                    return
                }

                // The position is written under both the stream URL and the file URI, so either
                // key finds it.
                if (localURI != currentStreamUrl) {
                    savePosition(currentStreamUrl, position, duration)
                    savePosition(localURI, position, duration)
                } else if (currentStreamUrl != show?.streamUrl) {
                    savePosition(currentStreamUrl, position, duration)
                    savePosition(show?.streamUrl, position, duration)
                }
            } else {
                // A finished show loses its stored position and is flagged as finished under the
                // current URL.
                settings.removeShowPosition(currentStreamUrl)
                Logger.logD("StorePositionHelper: Remove show position because show is finished. Set show finished flag")
                settings.setShowFinished(currentStreamUrl, true)
            }
        }
    }

    companion object {

        const val TAG = "StorePositionHelper"
    }
}
