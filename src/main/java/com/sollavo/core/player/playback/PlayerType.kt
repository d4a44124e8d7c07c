package com.sollavo.core.player.playback

/**
 * Where the sound plays: on this device through ExoPlayer, or on a Cast receiver.
 */
enum class PlayerType {
    /**
     * Declaration order fixes each ordinal, so reordering changes any stored ordinal.
     */
    CAST_PLAYER,
    EXO_PLAYER
}
