package com.bralevio.rc.games

/**
 * The games the picker offers.
 */
enum class GameType {
	/**
	 * The only game listed, so the picker offers just this one.
	 */
	TIC_TAC_TOE
}
