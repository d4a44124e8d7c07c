package com.sollavo.core.player.playback

/**
 * Class helps store the URL info of a pending playback.
 *
 */
data class PendingPlaybackModel(
    var streamUrl: String = "",
    var autoPlay: Boolean = false
) {
}
