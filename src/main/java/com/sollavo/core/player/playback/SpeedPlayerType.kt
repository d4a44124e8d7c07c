package com.sollavo.core.player.playback

/**
 * The player whose speed setting is kept.
 */
enum class SpeedPlayerType {
    /**
     * AUDIO is the only entry, so every kept speed belongs to it.
     */
    AUDIO
}
