/*
 * Key strings of a home section's JSON; each constant's value is the literal key, and names and
 * keys differ, so SEE_MORE_VISIBLE reads is_show_all.
 */
package com.sollavo.core.models.home.fields

/**
 * Keys of a section of the home tiles feed.
 */
enum class SectionFields(val value: String) {
    ORDER("order"),
    TITLE("title"),
    SCROLL("scroll"),
    TYPES("types"),
    ITEMS_PER_RAW("items_per_row"),
    PERMISSION_LIST("permission_list"),
    TILES("tiles"),
    TITLE_EXIST("is_title_exist"),
    SUBTITLE_EXIST("is_subtitle_exist"),
    AUTOFILL_TILES("auto_fill_tiles"),
    SEE_MORE_VISIBLE("is_show_all"),
    MINIMUM_TILES("minimum_tiles"),
    RRS_TO_SHOW("rss_toshow")
}
