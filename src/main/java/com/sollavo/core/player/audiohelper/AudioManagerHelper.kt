/*
 * Turns AudioManager's audio focus change codes into readable names for log lines.
 */
package com.sollavo.core.player.audiohelper

import android.media.AudioManager

/**
 * Audio focus helpers.
 */
class AudioManagerHelper {

    companion object {
        /**
         * The name of an audio focus change, for the logs.
         */
        fun audioFocusChangeToString(focusChange: Int): String = when (focusChange) {
            // Each known constant maps to its own name; any other code, such as AUDIOFOCUS_NONE,
            // falls to the unknown text with the number.
            AudioManager.AUDIOFOCUS_GAIN -> "AUDIOFOCUS_GAIN"
            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT -> "AUDIOFOCUS_GAIN_TRANSIENT"
            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE -> "AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE"
            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK -> "AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK"
            AudioManager.AUDIOFOCUS_LOSS -> "AUDIOFOCUS_LOSS"
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> "AUDIOFOCUS_LOSS_TRANSIENT"
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK"
            else -> "unknown focus change $focusChange"
        }
    }
}
