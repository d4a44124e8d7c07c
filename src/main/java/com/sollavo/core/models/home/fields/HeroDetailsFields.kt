package com.sollavo.core.models.home.fields

/**
 * Keys of the feed's hero.
 */
enum class HeroDetailsFields(val value: String) {
    /**
     * Only the string values must match the feed; the constant names never reach the JSON.
     */
    HERO_IMAGE("heroImage"),
    RATIONALE("ratio"),
    HERO_TYPE("heroType"),
    HERO_IMAGES("heroImages")
}
