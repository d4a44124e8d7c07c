/*
 * Kinds of home hero by their feed string; fromType gives null for unknown or null strings.
 */
package com.sollavo.core.models.home

/**
 * What the home hero shows.
 */
enum class HeroType(val type: String) {
    SHOW("show"),
    SONG("song"),
    IMAGE("image");

    companion object {
        fun fromType(type: String?): HeroType? = values().firstOrNull { it.type == type }
    }
}
