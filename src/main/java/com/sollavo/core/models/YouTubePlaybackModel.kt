/*
 * Holds a YouTube player's current time, duration and state together.
 */
package com.sollavo.core.models

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants

data class YouTubePlaybackModel
(
    var currentTime: Float,
    var duration: Float,
    var state: PlayerConstants.PlayerState
)
