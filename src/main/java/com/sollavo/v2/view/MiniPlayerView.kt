/*
 * Inflates its own layout with a title and one button, and remembers the last PlaybackState it was
 * given so that the button's label and its click agree. Playing or loading shows pause and pauses,
 * paused resumes, and any other state plays the live stream. The owner calls setShow and
 * setPlaybackState as the show or state changes.
 */
package com.sollavo.v2.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.bralevio.v2.rc.R
import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.core.models.ShowModel
import com.sollavo.core.player.playback.PlaybackServiceHelper
import com.sollavo.core.player.playback.PlaybackState

/**
 * The small player at the foot of the player screens: what the station plays, and a button that
 * plays or pauses its live show.
 */
class MiniPlayerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    /**
     * What the player plays: a stream, or a video.
     */
    enum class PlayerType {
        AUDIO, VIDEO
    }

    private val title: TextView
    private val playButton: Button
    private var playbackState = PlaybackState.INITIAL

    init {
        LayoutInflater.from(context).inflate(R.layout.view_mini_player, this, true)
        title = findViewById(R.id.miniPlayerTitle)
        playButton = findViewById(R.id.miniPlayerPlay)
        playButton.setOnClickListener { togglePlayback() }
        setPlaybackState(PlaybackState.INITIAL)
    }

    fun setShow(show: ShowModel?) {
        // With no show, or a show without a name, it falls back to the current station name, then
        // to an empty string.
        title.text = show?.name ?: SollavoDataStore.getInstance().currentStationName ?: ""
    }

    fun setPlaybackState(state: PlaybackState?) {
        // Null counts as INITIAL, so the button shows play and a click starts live playback.
        playbackState = state ?: PlaybackState.INITIAL
        playButton.setText(when (playbackState) {
            PlaybackState.PLAYING, PlaybackState.LOADING -> R.string.mini_player_pause
            else -> R.string.mini_player_play
        })
    }

    private fun togglePlayback() {
        when (playbackState) {
            PlaybackState.PLAYING, PlaybackState.LOADING -> PlaybackServiceHelper.pause(context)
            PlaybackState.PAUSED -> PlaybackServiceHelper.resume(context)
            else -> PlaybackServiceHelper.playLive(context)
        }
    }
}
