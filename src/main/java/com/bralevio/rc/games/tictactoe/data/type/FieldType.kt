package com.bralevio.rc.games.tictactoe.data.type

import androidx.annotation.DimenRes

/**
 * A game board: its row (and column) count and the dimension that pads each cell.
 */
sealed class FieldType(val rowCount: Int, @DimenRes val paddingSource: Int) {

	/**
	 * rowCount also counts columns: a 4-row board has 16 cells.
	 */
	class UnlimitedField(rowCount: Int, @DimenRes paddingSource: Int) : FieldType(rowCount, paddingSource)
}
