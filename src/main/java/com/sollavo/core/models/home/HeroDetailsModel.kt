package com.sollavo.core.models.home

import com.sollavo.core.models.home.section.HeroItem

/**
 * The home feed's hero: its image, ratio, type and the images it rotates through.
 */
class HeroDetailsModel {
    /**
     * Starts empty rather than null, so it can be filled in place.
     */
    var heroImages: MutableList<HeroItem> = mutableListOf()
    var heroImage: String? = null
    var heroRatio: Float = 0f
    var heroType: HeroType? = null
}
