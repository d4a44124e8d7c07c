/*
 * Tests the fifteen-puzzle logic through its board of values 1 to 16, where 16 is the blank. A new
 * instance starts solved, and a new game keeps the same values. Each move returns the two cells it
 * swapped, or an empty list when the blank would leave the board.
 */
package com.bralevio.rc.games

import com.bralevio.rc.games.gameoffifteen.data.logic.FifteenGameLogic
import com.bralevio.rc.games.gameoffifteen.data.type.MoveType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// kotlin.random reads android.os.Build, which only the Robolectric sandbox can load
@RunWith(RobolectricTestRunner::class)
class FifteenGameLogicTest {

	@Test
	fun newGameIsAShuffledPermutationOfTheSolvedBoard() {
		// A fresh instance holds the solved board, so checkCompletion is true before any game
		// starts.
		val game = FifteenGameLogic()
		assertTrue(game.checkCompletion())
		game.startNewGame()
		val cells = game.getMatrixField().flatMap { it.toList() }
		assertEquals((1..16).toList(), cells.sorted())
	}

	@Test
	fun blankMovesSwapTwoCellsAndStopAtTheEdges() {
		val game = FifteenGameLogic()
		// the blank starts bottom-right: down and right would leave the board
		assertEquals(listOf<Int>(), game.makeUserMove(MoveType.MOVE_DOWN))
		assertEquals(listOf<Int>(), game.makeUserMove(MoveType.MOVE_RIGHT))
		// The lists are flat indices, row * 4 + column, of the blank before and after the move: up
		// takes it from 15 to 11, and left from 11 to 10.
		assertEquals(listOf(15, 11), game.makeUserMove(MoveType.MOVE_UP))
		assertEquals(listOf(11, 10), game.makeUserMove(MoveType.MOVE_LEFT))
		assertFalse(game.checkCompletion())
		assertEquals(16, game.getMatrixField()[2][2])
		// Undoing the two moves in reverse order restores the solved board.
		assertEquals(listOf(10, 11), game.makeUserMove(MoveType.MOVE_RIGHT))
		assertEquals(listOf(11, 15), game.makeUserMove(MoveType.MOVE_DOWN))
		assertTrue(game.checkCompletion())
	}

	@Test
	fun aRestoredBoardIsPlayedFromItsOwnBlank() {
		val game = FifteenGameLogic()
		val saved = Array(4) { row -> IntArray(4) { col -> row * 4 + col + 1 } }
		saved[0][0] = 16
		saved[3][3] = 1
		game.setMatrixField(saved)
		// The blank is now at index 0, so up is refused at the top edge.
		assertEquals(listOf<Int>(), game.makeUserMove(MoveType.MOVE_UP))
		assertEquals(listOf(0, 1), game.makeUserMove(MoveType.MOVE_RIGHT))
		// The move shows in saved, so the game plays on the very array it was given.
		assertEquals(16, saved[0][1])
	}
}
