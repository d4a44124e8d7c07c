package com.bralevio.rc.games.utils

/**
 * Translates the games' "::key" strings.
 */
interface LocalizationString {

    fun getLocalizedString(stringId: Int): String

    /**
     * The key may be null.
     */
    fun getLocalizedString(key: String?): String

    fun isRtlLocale(): Boolean
}
