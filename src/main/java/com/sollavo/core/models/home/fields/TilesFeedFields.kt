package com.sollavo.core.models.home.fields

/**
 * Keys of the home tiles feed.
 */
enum class TilesFeedFields(val value: String) {
    /**
     * The two top-level keys: the list of sections and the hero object.
     */
    SECTIONS("sections"),
    HERO("hero")
}
