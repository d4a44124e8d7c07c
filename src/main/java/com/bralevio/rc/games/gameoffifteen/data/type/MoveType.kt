package com.bralevio.rc.games.gameoffifteen.data.type

/**
 * The four directions the blank of the 15-puzzle can move in.
 */
enum class MoveType {
	MOVE_UP,
	MOVE_DOWN,
	MOVE_LEFT,
	MOVE_RIGHT
}
