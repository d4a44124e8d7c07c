/*
 * Holds the flags for a stop request. By default only clearShow is true and all other flags are
 * false.
 */
package com.sollavo.core.player

data class StopParams(
        var clearShow: Boolean = true,
        var stationSwitch: Boolean = false,
        var keepBuffering: Boolean = false,
        var releaseFocus: Boolean = false,
        var isAlarm: Boolean = false
)
