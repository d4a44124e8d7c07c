package com.bralevio.rc.games.tictactoe.data.type

import androidx.annotation.DrawableRes
import com.bralevio.rc.games.R

/**
 * A cell's mark, and a game's result: a player's mark wins, DRAW ends it even, NOTHING goes on.
 */
enum class CrissCrossType(@DrawableRes val imgSource: Int) {
	CROSS(R.drawable.game_cross),
	NOUGHT(R.drawable.game_nought),
	/**
	 * DRAW and NOTHING show no mark, so their image is transparent.
	 */
	DRAW(android.R.color.transparent),
	NOTHING(android.R.color.transparent)
}
