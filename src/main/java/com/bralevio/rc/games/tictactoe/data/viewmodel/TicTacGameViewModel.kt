package com.bralevio.rc.games.tictactoe.data.viewmodel

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.MutableLiveData
import com.bralevio.rc.games.R
import com.bralevio.rc.games.tictactoe.data.type.CrissCrossType
import com.bralevio.rc.games.tictactoe.data.type.CrissCrossType.CROSS
import com.bralevio.rc.games.tictactoe.data.type.CrissCrossType.DRAW
import com.bralevio.rc.games.tictactoe.data.type.CrissCrossType.NOTHING
import com.bralevio.rc.games.tictactoe.data.type.CrissCrossType.NOUGHT
import com.bralevio.rc.games.tictactoe.data.type.FieldType
import com.bralevio.rc.games.utils.GameLocalization
import com.bralevio.rc.games.utils.GameTheme

/**
 * Tic-tac-toe against the computer on a square board: a full row, column or diagonal wins, a full
 * board without one is a draw. Cross moves first; the user plays the side chosen before the start.
 */
class TicTacGameViewModel(private val localization: GameLocalization) {

	/**
	 * Boards of 3, 4 and 5 rows, all with the same padding.
	 */
	private val fieldTypes = listOf(3, 4, 5).map { FieldType.UnlimitedField(it, R.dimen.game_field_padding) }
	// the type chosen for the next game, and the size of the board shown
	private var fieldType: FieldType = fieldTypes.first()
	private var rowCount = 0
	/**
	 * Empty until the first drawField or startGame sets a size.
	 */
	private var board = MutableList(0) { NOTHING }
	private var userPlayer = CROSS
	// whose move it is; NOTHING while the computer thinks
	private var turn = NOTHING
	private var playing = false
	private val handler = Handler(Looper.getMainLooper())

	val fieldTypeLiveData = MutableLiveData<List<FieldType>>()
	val startGameLiveData = MutableLiveData<Pair<FieldType, List<CrissCrossType>>>()
	val finishGameLiveData = MutableLiveData<Boolean>()
	val aiMoveLiveData = MutableLiveData<Int>()
	// the cell the user took, -1 for a refused move
	val userMoveLiveData = MutableLiveData<Int>()
	val winnerLiveData = MutableLiveData<CrissCrossType>()
	val aiMovementLiveData = MutableLiveData<Boolean>()
	val mainColorLiveData = MutableLiveData<GameTheme>()
	val startLiveData = MutableLiveData<Boolean>()

	fun getLocalizedString(resId: Int) = localization.getLocalizedString(resId)

	fun requestColorPalette() {
		mainColorLiveData.value = GameTheme(R.color.game_field, R.color.game_background, R.style.GameDialogTheme)
	}

	fun requestFieldTypes() {
		fieldTypeLiveData.value = fieldTypes
	}

	fun selectFieldType(type: FieldType) {
		fieldType = type
		// During a game the board is not redrawn; the new size takes effect at the next start.
		drawField()
	}

	fun selectPlayer(player: CrissCrossType) {
		if (!playing) userPlayer = player
	}

	/**
	 * Shows an empty board of the chosen type while no game runs.
	 */
	fun drawField() {
		if (playing) return
		newBoard()
	}

	fun startGame() {
		// Drops a computer move still pending from the last game, else it would land on the new
		// board.
		handler.removeCallbacksAndMessages(null)
		playing = true
		turn = CROSS
		newBoard()
		startLiveData.value = userPlayer == CROSS
		// Returns at once when the user plays cross, as the user then moves first.
		makeAiMove()
	}

	fun checkGameFinished() {
		finishGameLiveData.value = !playing
	}

	fun makeUserMove(position: Int) {
		// Refused while the computer thinks too, since turn is then NOTHING; an index off the
		// board throws.
		if (!playing || turn != userPlayer || board[position] != NOTHING) {
			userMoveLiveData.value = -1
			return
		}
		board[position] = userPlayer
		// Only hands over the turn; the computer moves when makeAiMove is called.
		turn = opponent(userPlayer)
		userMoveLiveData.value = position
	}

	/**
	 * Moves for the computer when it is its turn, after a short thought: it completes its own line,
	 * else blocks the user's, else takes the centre, a corner or the first free cell.
	 */
	fun makeAiMove() {
		val ai = opponent(userPlayer)
		if (!playing || turn != ai) return
		turn = NOTHING
		aiMovementLiveData.value = true
		handler.postDelayed({
			val n = rowCount
			// Centre, the four corners, then every cell; on 3 rows: 4, 0, 2, 6, 8, then 0 to 8.
			val preferred = listOf(n / 2 * n + n / 2, 0, n - 1, n * (n - 1), n * n - 1) + board.indices
			val cell = finishingCell(ai) ?: finishingCell(userPlayer) ?: preferred.first { board[it] == NOTHING }
			board[cell] = ai
			turn = userPlayer
			aiMoveLiveData.value = cell
		}, AI_MOVE_DELAY)
	}

	fun checkWinner() {
		val winner = lines().firstNotNullOfOrNull { line -> board[line[0]].takeIf { mark -> mark != NOTHING && line.all { board[it] == mark } } }
			?: if (board.contains(NOTHING)) NOTHING else DRAW
		// Ending the game unlocks selectPlayer and drawField again.
		if (winner != NOTHING) playing = false
		winnerLiveData.value = winner
	}

	private fun newBoard() {
		rowCount = fieldType.rowCount
		board = MutableList(rowCount * rowCount) { NOTHING }
		// Observers get this very list, so later moves change what they hold.
		startGameLiveData.value = fieldType to board
	}

	private fun opponent(player: CrissCrossType) = if (player == CROSS) NOUGHT else CROSS

	private fun lines(): List<List<Int>> {
		val n = rowCount
		val cells = 0 until n
		// n rows, n columns and two diagonals: 8 lines on 3 rows, the diagonals being 0, 4, 8 and
		// 2, 4, 6.
		return cells.map { row -> cells.map { row * n + it } } + cells.map { column -> cells.map { it * n + column } } +
				listOf(cells.map { it * n + it }, cells.map { it * n + n - 1 - it })
	}

	// the free cell that would complete a line of the player's marks
	private fun finishingCell(player: CrissCrossType) = lines().firstNotNullOfOrNull { line ->
		line.singleOrNull { board[it] == NOTHING }?.takeIf { line.count { board[it] == player } == line.size - 1 }
	}

	companion object {
		/**
		 * In milliseconds.
		 */
		const val AI_MOVE_DELAY = 600L
	}
}
