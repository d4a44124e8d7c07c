/*
 * Plain mutable holder for one media item's session metadata, with duration defaulting to zero.
 */
package com.sollavo.core.player.mediasession

data class MediaSessionModel (
    var title: String? = null,
    var subtitle: String? = null,
    var description: String? = null,
    var artist: String? = null,
    var imageUrl: String? = null,
    var duration: Long = 0L
)
