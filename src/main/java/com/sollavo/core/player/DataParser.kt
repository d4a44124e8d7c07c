package com.sollavo.core.player

import com.sollavo.core.models.ShowModel
import com.sollavo.core.models.SongModel

/**
 * The title, subtitle and image to show for what plays: the song on air when asked and known,
 * else the show.
 */
object DataParser {

    /**
     * songFirst without a known song falls back to the show; with no show either, the answer is
     * null.
     */
    @JvmStatic
    fun getTitle(show: ShowModel?, song: SongModel?, songFirst: Boolean): String? =
            if (songFirst && song != null) song.title else show?.name

    @JvmStatic
    fun getSubtitle(show: ShowModel?, song: SongModel?, songFirst: Boolean): String? =
            if (songFirst && song != null) song.artist else show?.description

    /**
     * SongModel's imageUrl is empty, not null, when absent, so the empty check is what makes the
     * show's image the fallback.
     */
    @JvmStatic
    fun getImageURL(show: ShowModel?, song: SongModel?): String? =
            song?.imageUrl?.takeIf { it.isNotEmpty() } ?: show?.imageUrl
}
