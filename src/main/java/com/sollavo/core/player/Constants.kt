/*
 * Holds the shared string keys and names for the player: keys for extras, action strings for
 * playback commands, message names for playback events, and media browse ids and extras. All are
 * compile-time constants in a companion object, so Kotlin and Java callers both read them as
 * Constants.NAME and the values are inlined where they are used.
 */
package com.sollavo.core.player

class Constants {

    companion object {

        /**
         * Each key's value equals its own name, except KEYCODE_MEDIA and ADVERTISING_BROADCAST
         * below, whose values differ from their names.
         */
        const val SOURCE_KEY = "SOURCE_KEY"
        const val PLAYBACK_STATE_KEY = "PLAYBACK_STATE_KEY"
        const val PLAYBACK_STATE_EXTRA_KEY = "PLAYBACK_STATE_EXTRA_KEY"
        const val PLAYBACK_ERROR_KEY = "PLAYBACK_ERROR_KEY"
        const val PREROLL_URL_KEY = "PREROLL_URL_KEY"
        const val PREROLL_DURATION_KEY = "PREROLL_DURATION_KEY"
        const val PREROLL_CLICK_URL_KEY = "PREROLL_CLICK_URL_KEY"
        const val PREROLL_MODEL_KEY = "PREROLL_MODEL_KEY"
        const val PREROLL_TYPE_KEY = "PREROLL_TYPE_KEY"
        const val PREROLL_IMAGE_URL_KEY = "PREROLL_IMAGE_URL_KEY"
        const val STREAM_URL_KEY = "STREAM_URL_KEY"
        const val STREAM_TYPE_KEY = "STREAM_TYPE_KEY"
        const val VOLUME_KEY = "VOLUME_KEY"
        const val NOTIFICATION_CONTINUOUS_KEY = "NOTIFICATION_CONTINUOUS_KEY"
        /**
         * The value is "MEDIA_KEYCODE", not the constant's name, so any match must use this
         * constant rather than the name string.
         */
        const val KEYCODE_MEDIA = "MEDIA_KEYCODE"
        const val ADVERTISING_BROADCAST = "IS_ADVERTISING_KEY"

        // playback commands
        const val ACTION_PLAY = "com.sollavo.core.player.action.PLAY"
        /**
         * Command actions share the com.sollavo.core.player.action prefix, apart from
         * ACTION_SNOOZE and ACTION_DISMISS, which use the com.sollavo.core.alarm prefix.
         */
        const val ACTION_PREPARE = "com.sollavo.core.player.action.PREPARE"
        const val ACTION_RESUME = "com.sollavo.core.player.action.RESUME"
        const val ACTION_PAUSE = "com.sollavo.core.player.action.PAUSE"
        const val ACTION_STOP = "com.sollavo.core.player.action.STOP"
        const val ACTION_FORCE_STOP_PREROLL = "com.sollavo.core.player.action.FORCE_STOP_PREROLL"
        const val ACTION_PLAY_AFTER_AD = "com.sollavo.core.player.action.PLAY_AFTER_AD"
        const val ACTION_MUTE = "com.sollavo.core.player.action.MUTE"
        const val ACTION_UNMUTE = "com.sollavo.core.player.action.UNMUTE"
        const val ACTION_VOLUME_SET = "com.sollavo.core.player.action.VOLUME_SET"
        const val ACTION_CHANGE_URL = "com.sollavo.core.player.action.CHANGE_URL"
        const val ACTION_SKIP_TO_NEXT = "com.sollavo.core.player.action.NEXT"
        const val ACTION_SKIP_TO_PREVIOUS = "com.sollavo.core.player.action.PREVIOUS"
        const val ACTION_SLEEPTIMER_START = "com.sollavo.core.player.action.SLEEPTIMER_START"
        const val ACTION_SLEEPTIMER_STOP = "com.sollavo.core.player.action.SLEEPTIMER_STOP"
        const val ACTION_SNOOZE = "com.sollavo.core.alarm.ACTION_SNOOZE"
        const val ACTION_DISMISS = "com.sollavo.core.alarm.ACTION_DISMISS"

        /**
         * Event names use the shorter com.sollavo.playback prefix, which is separate from the
         * command actions above.
         */
        const val MESSAGE_PLAYBACK_STATE_CHANGED = "com.sollavo.playback.STATE_CHANGED"
        const val MESSAGE_MEDIA_BUTTON_PRESSED = "com.sollavo.playback.MEDIA_BUTTON_PRESSED"
        const val MESSAGE_PLAYBACK_STATE_REDIRECT = "com.sollavo.playback.STATE_REDIRECT"
        const val MESSAGE_PLAYBACK_STATION_SWITCHED = "com.sollavo.playback.STATION_SWITCHED"
        const val MESSAGE_PLAYBACK_VOLUME_CHANGED = "com.sollavo.playback.VOLUME_CHANGED"

        // Extra on MediaSession that contains the Cast device name currently connected to
        const val EXTRA_CONNECTED_CAST = "com.example.android.uamp.CAST_NAME"
        /**
         * This value and EXTRA_MEDIA_SEARCH_SUPPORTED use the android.media.browse key strings
         * rather than an app prefix.
         */
        const val EXTRA_CONTENT_STYLE_GROUP_TITLE_HINT = "android.media.browse.CONTENT_STYLE_GROUP_TITLE_HINT"
        const val MEDIA_ID_ROOT = "sollavo.media.root"
        /**
         * This id is MEDIA_ID_ROOT plus a ".empty" suffix, so a prefix test for the root id would
         * also match the empty root.
         */
        const val MEDIA_ID_EMPTY_ROOT = "sollavo.media.root.empty"

        const val EXTRA_MEDIA_SEARCH_SUPPORTED = "android.media.browse.SEARCH_SUPPORTED"
    }
}
