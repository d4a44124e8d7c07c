/*
 * Models a 4x4 sliding fifteen puzzle as a grid of the numbers 1 to 16, where 16 marks the empty
 * cell. The grid starts solved, and startNewGame shuffles it with random moves of the empty cell.
 * makeUserMove moves the empty cell one step in a direction and returns the two positions that
 * changed. Each move finds the empty cell again, so a grid set through setMatrixField is used
 * directly.
 */
package com.bralevio.rc.games.gameoffifteen.data.logic

import com.bralevio.rc.games.gameoffifteen.data.type.MoveType
import com.bralevio.rc.games.tictactoe.data.type.FieldType
import kotlin.random.Random

class FifteenGameLogic {

	var fieldType: FieldType.UnlimitedField = FieldType.UnlimitedField(4, 0)

	private val matrixSize = fieldType.rowCount

	private var _matrixField: Array<IntArray> = Array(matrixSize) {
		IntArray(matrixSize)
	}

	private var emptyPoint = Pair(-1, -1)
	private val emptyValue = 16

	init {
		initGame()
	}

	private fun findEmptyPoint(): Pair<Int, Int> {
		for (i in 0 until matrixSize) {
			for (j in 0 until matrixSize) {
				if (_matrixField[i][j] == emptyValue) {
					return Pair(i, j)
				}
			}
		}
		return Pair(-1, -1)
	}

	/**
	 * Fills the grid in row-major order, so cell (i, j) holds i*4 + j + 1: (0,0) is 1 and the
	 * empty cell (3,3) is 16.
	 */
	private fun initGame() {
		for (i in 0 until matrixSize) {
			for (j in 0 until matrixSize) {
				_matrixField[i][j] = pointToPosition(Pair(i, j)) + 1
			}
		}
	}

	private fun makeMove(
		fromPoint: Pair<Int, Int>,
		toPoint: Pair<Int, Int>
	): List<Int> {
		// The tile at toPoint slides into the old empty cell, and toPoint becomes empty. The
		// result lists the old and new empty positions; for example, an empty cell at (3,3) moving
		// up returns [15, 11].
		_matrixField[fromPoint.first][fromPoint.second] = _matrixField[toPoint.first][toPoint.second]
		_matrixField[toPoint.first][toPoint.second] = emptyValue
		return listOf(pointToPosition(fromPoint), pointToPosition(toPoint))
	}

	private fun moveEmptyDown(): List<Int> {
		emptyPoint = findEmptyPoint()
		if (emptyPoint.first + 1 < matrixSize) {
			return makeMove(emptyPoint, Pair(emptyPoint.first + 1, emptyPoint.second))
		}
		return listOf()
	}

	private fun moveEmptyLeft(): List<Int> {
		emptyPoint = findEmptyPoint()
		if (emptyPoint.second - 1 >= 0) {
			return makeMove(emptyPoint, Pair(emptyPoint.first, emptyPoint.second - 1))
		}
		return listOf()
	}

	private fun moveEmptyRight(): List<Int> {
		emptyPoint = findEmptyPoint()
		if (emptyPoint.second + 1 < matrixSize) {
			return makeMove(emptyPoint, Pair(emptyPoint.first, emptyPoint.second + 1))
		}
		return listOf()
	}

	private fun moveEmptyUp(): List<Int> {
		emptyPoint = findEmptyPoint()
		if (emptyPoint.first - 1 >= 0) {
			return makeMove(emptyPoint, Pair(emptyPoint.first - 1, emptyPoint.second))
		}
		return listOf()
	}

	private fun moveTypeFromValue(value: Int): MoveType {
		return when (value) {
			0 -> {
				MoveType.MOVE_UP
			}

			1 -> {
				MoveType.MOVE_DOWN
			}

			2 -> {
				MoveType.MOVE_LEFT
			}

			else -> {
				MoveType.MOVE_RIGHT
			}
		}
	}

	private fun pointToPosition(point: Pair<Int, Int>): Int {
		return point.first * matrixSize + point.second
	}

	/**
	 * Only legal random moves from the current grid are applied, so a solved grid stays solvable.
	 * A move blocked by the edge returns an empty list and is retried without being counted.
	 */
	private fun shuffleField(movesCount: Int) {
		if (movesCount == 0) return
		val userMove = makeUserMove(moveTypeFromValue(Random.nextInt(4)))
		if (userMove.isEmpty()) {
			shuffleField(movesCount)
		} else {
			shuffleField(movesCount - 1)
		}
	}

	fun checkCompletion(): Boolean {
		for (i in 0 until matrixSize) {
			for (j in 0 until matrixSize) {
				if (_matrixField[i][j] != pointToPosition(Pair(i, j)) + 1) return false
			}
		}
		return true
	}

	fun makeUserMove(movement: MoveType): List<Int> {
		return when (movement) {
			MoveType.MOVE_DOWN -> moveEmptyDown()
			MoveType.MOVE_LEFT -> moveEmptyLeft()
			MoveType.MOVE_RIGHT -> moveEmptyRight()
			MoveType.MOVE_UP -> moveEmptyUp()
		}
	}

	fun startNewGame() {
		shuffleField(200)
	}

	/**
	 * Returns the live array, not a copy, so any change to it changes the game state.
	 */
	fun getMatrixField(): Array<IntArray> = _matrixField

	fun setMatrixField(field: Array<IntArray>) {
		_matrixField = field
	}
}
