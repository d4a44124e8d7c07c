/*
 * Maps the player wrapper's low-level states onto the smaller set of playback states the app
 * reports.
 */
package com.sollavo.core.player.playback

enum class PlaybackState {
    INITIAL,
    LOADING,
    PLAYING,
    PAUSED,
    ERROR,
    REDIRECT;

    companion object {
        /**
         * Idle and stopped both become INITIAL. Null and any state not listed here become PAUSED.
         */
        fun convert(state: PlayerWrapper.State?): PlaybackState {
            return when (state) {
                PlayerWrapper.State.PREPARING -> LOADING
                PlayerWrapper.State.STARTED -> PLAYING
                PlayerWrapper.State.IDLE, PlayerWrapper.State.STOPPED -> INITIAL
                PlayerWrapper.State.ERROR -> ERROR
                PlayerWrapper.State.REDIRECT -> REDIRECT
                else -> PAUSED
            }
        }
    }
}
