package com.sollavo.core.player.intent

import android.content.Intent
import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.core.clients.PlaybackDataStore
import com.sollavo.core.models.PostsModel
import com.sollavo.core.player.Constants
import com.sollavo.core.player.playback.PlayerWrapper
import com.sollavo.core.utils.Logger
import com.sollavo.v2.common.PreferenceSettings

/**
 * Helper class for parsing intents and managing stream state
 *
 * This class handles the parsing of Android Intent objects to extract
 * audio stream information and manage the current state of the
 * intent processing pipeline.
 */
class IntentParser(
    private val settings: PreferenceSettings,
    private val playbackDataStore: PlaybackDataStore,
    private val sollavoDataStore: SollavoDataStore
) {
    companion object {
        const val TAG = "IntentParser"
    }
    var contentStreamUrl: String = ""
    var prerollUrl: String = ""

    /**
     * Updates internal state from an Intent
     *
     * @param intent The intent to parse
     */
    fun parseIntent(intent: Intent?) {
        if (intent == null) {
            parseFallback()
            return
        }

        parseStreamUrls(intent)
        parsePlaybackState(intent)
    }

    /**
     * Parses stream URLs from the intent
     *
     * @param intent The intent containing stream URLs
     */
    private fun parseStreamUrls(intent: Intent) {
        val fromIntentUrl = intent.getStringExtra(Constants.STREAM_URL_KEY)
        if (!fromIntentUrl.isNullOrEmpty()) {
            contentStreamUrl = fromIntentUrl
        }
        // The current value is the default, so an intent without this extra keeps the previous
        // continuous flag.
        isContinuous = intent.getBooleanExtra(Constants.NOTIFICATION_CONTINUOUS_KEY, isContinuous)
        if (isContinuous) {
            // Continuous playback stores the literal text "null" as its source, not a Kotlin null.
            source = "null"
        } else {
            intent.getStringExtra(Constants.SOURCE_KEY)?.let { source = it }
            // An empty source, whether from the intent or left from before, falls back to the last
            // selected sources.
            if (source.isEmpty()) {
                source = settings.lastSelectedSources
            }
        }
        // Unlike the content URL, the preroll URL is cleared when the intent lacks it, so an old
        // preroll is never replayed.
        prerollUrl = intent.getStringExtra(Constants.PREROLL_URL_KEY) ?: ""
    }

    /**
     * Parses playback state from the intent
     *
     * @param intent The intent containing playback state
     */
    private fun parsePlaybackState(intent: Intent) {
        // A missing extra, or one of another type, yields IDLE.
        playerState = intent.getSerializableExtra(Constants.PLAYBACK_STATE_KEY)
                as? PlayerWrapper.State ?: PlayerWrapper.State.IDLE
    }

    /**
     * Fallback parsing logic when intent is null
     *
     * This handles cases when the service restarts without a new intent
     */
    private fun parseFallback() {
        Logger.logD("$TAG: Service probably was killed. Try to get latest show")
        // With no saved latest show, all state is left unchanged.
        settings.latestShow?.let { latestShow ->
            contentStreamUrl = latestShow.streamUrl ?: ""
            isContinuous = latestShow.isLive
            source = settings.lastSelectedSources ?: ""
            playbackDataStore.setPlayedShow(latestShow)
            sollavoDataStore.getPosts(PostsModel.Type.PODCASTS, source, false)
        }
    }

    /**
     * Updates the current stream URL based on preroll state
     *
     * @param isPreroll Whether currently playing preroll content
     */
    fun updateCurrentStream(isPreroll: Boolean = false) {
        // Call this after parseIntent; currentStreamUrl is not refreshed by parsing itself.
        currentStreamUrl = if (isPreroll) prerollUrl else contentStreamUrl
    }
    var currentStreamUrl: String = ""

    var playerState: PlayerWrapper.State = PlayerWrapper.State.IDLE

    var isContinuous: Boolean = false

    /**
     * The default is the text "null", the same value set for continuous playback.
     */
    var source: String = "null"
}
