/*
 * Immutable pairing of a game type with the drawable and string resources that present it.
 */
package com.sollavo.v2.game.`object`

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.bralevio.rc.games.GameType

data class GameObject(
        val gameType: GameType,
        @DrawableRes
        val gameImageRes: Int,
        @StringRes
        val gameTitleRes: Int
)
