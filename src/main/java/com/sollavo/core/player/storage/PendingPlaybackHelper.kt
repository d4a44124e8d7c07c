/*
 * Pairs a playback model with a mutable flag marking it as pending.
 */
package com.sollavo.core.player.storage

import com.sollavo.core.player.playback.PendingPlaybackModel

data class PendingPlaybackHelper(
    var pendingPlaybackModel: PendingPlaybackModel = PendingPlaybackModel(),
    var isPending: Boolean = false
)
