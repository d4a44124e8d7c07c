/*
 * Sends playback data to the GarnoVik SDK. It initialises the SDK on first use when the client
 * features in SollavoDataStore mark the audio SDK as available. The companion check builds the
 * config from those features and calls init only when no SDK instance exists yet. Each public
 * method first runs the private check, which caches the instance in a field once one exists, and
 * returns early when the SDK is unavailable. handlePlayedShow then sends track metadata,
 * logPlayerState records the latest state name, and putActivePlayer hands an ExoPlayer to the SDK.
 */
package com.sollavo.core.player

import android.content.Context
import android.text.TextUtils
import com.garnovik.GarnoVik
import com.garnovik.GarnoVikConfig
import com.garnovik.enums.AudioTrackField
import com.google.android.exoplayer2.ExoPlayer
import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.core.player.playback.PlayerWrapper
import com.sollavo.core.utils.Logger
import com.sollavo.core.utils.Utils

/**
 * AM SDK Helper Class
 */
class GarnoVikSDKHelper(private val context: Context) {

    companion object {

        const val TAG = "AMSDKHelper"

        /**
         * Returns whether the features allow the SDK, not whether init ran. When the features
         * allow it and an instance already exists, it returns true without initialising again.
         */
        fun checkAMSDKAndInitIfNeeded(context: Context): Boolean {
            val clientFeatures = SollavoDataStore.getInstance().clientFeatures
            val isSDKWorks = clientFeatures != null && clientFeatures.isAudioSDKAvailable
            if (isSDKWorks && GarnoVik.getInstance() == null) {
                // The !! cannot fail, because isSDKWorks is only true when clientFeatures is
                // non-null. A null version name becomes "" in the config.
                val garnoVikConfig = GarnoVikConfig.Builder(clientFeatures!!.audioSdkKey)
                        .setClientId(clientFeatures.clientId)
                        .setApplicationId(clientFeatures.applicationId)
                        .setPackageName(context.packageName)
                        .setApplicationVersion(Utils.getVersionName() ?: "")
                        .build()

                GarnoVik.init(context.applicationContext, garnoVikConfig)
                GarnoVik.getInstance().addData(GarnoVik.AppVersion, Utils.getVersionName())
                Logger.logD("$TAG: Init Audio Monster SDK")

            }
            return isSDKWorks
        }
    }

    /**
     * Set when the helper is constructed. It stays null if the SDK was not yet initialised, until
     * the private check fills it.
     */
    private var garnoVik: GarnoVik? = GarnoVik.getInstance()

    /**
     * While the cached instance is null, every call retries init, so a helper built before the
     * features arrived can still pick up the SDK later.
     */
    private fun checkAMSDKAndInitIfNeeded(): Boolean {
        if (garnoVik == null) {
            if (checkAMSDKAndInitIfNeeded(context)) {
                garnoVik = GarnoVik.getInstance()
            }
        }
        return garnoVik != null
    }

    /**
     * Handle played show item:
     * Checks if audio monster SDK is available or not
     * Skips shows that are live and endless
     * @param playerWrapper playbackService
     */
    fun handlePlayedShow(playerWrapper: PlayerWrapper?) {
        if(!checkAMSDKAndInitIfNeeded()){
            return
        }

        // A missing wrapper, played show or SDK instance each ends the call silently.
        playerWrapper ?: return

        val playedShow = playerWrapper.playedShow ?: return
        val garnoVik = garnoVik ?: return

        val stream: CharSequence? = playerWrapper._streamUrl
        val playedSong = SollavoDataStore.getInstance().playingSongs?.currentSong
        // Only a show that is both live and endless is skipped. A live show that is not endless
        // still gets its data sent.
        val isLiveAndEndless = playedShow.isLive && playedShow.isEndless
        val showStream = playedShow.streamUrl

        if (!isLiveAndEndless) {
            // Data is sent only when the player's stream URL is non-empty and equal to the show's
            // stream URL. If the two URLs differ, the SDK receives nothing for that show.
            if (!TextUtils.isEmpty(stream) && !TextUtils.isEmpty(showStream) && stream == showStream) {
                Logger.logD("handlePlayedShow(): AMonster: Handle playing show ")
                garnoVik.addData(AudioTrackField.PARENT_ID.key, playedShow.parentTag)
                garnoVik.addData(AudioTrackField.URL.key, showStream)
                garnoVik.addData(GarnoVik.TrackName, DataParser.getTitle(playedShow, playedSong, false))
                garnoVik.addData(GarnoVik.TrackDesc, DataParser.getSubtitle(playedShow, playedSong, false))
                garnoVik.addData(GarnoVik.TrackArtwork, DataParser.getImageURL(playedShow, playedSong))
                garnoVik.addData(GarnoVik.AppVersion, Utils.getVersionName())
                garnoVik.addData("streamDuration", (playerWrapper.duration / 1000).toString())
                // String concatenation records the wrapper's toString() value.
                garnoVik.addData("playerInstance", "" + playerWrapper)
            } else {
                Logger.logD("$TAG:  handlePlayedShow(): AMonster: Stream is not valid. Session is bad")
            }
        } else {
            Logger.logD("$TAG: handlePlayedShow(): AMonster: Playing Show is live. Skip updating the data ")
        }
    }

    /**
     *  logs the last state of the player.
     */
    fun logPlayerState(newState: PlayerWrapper.State) {
        if(!checkAMSDKAndInitIfNeeded()){
            return
        }
        garnoVik?.addData("LastPlayerState", newState.name)
    }

    fun putActivePlayer(player: ExoPlayer) {
        if(!checkAMSDKAndInitIfNeeded()){
            return
        }
        // This fetches the singleton directly instead of using the cached field. The check just
        // above returned true, so an instance had been obtained.
        val garnoVik = GarnoVik.getInstance()
        garnoVik.initPlayer(player)
    }
}
