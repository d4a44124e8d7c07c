/*
 * Shows a board as RecyclerView cells, each bound by FieldViewHolder from the board type, its
 * position and its mark. The holder reports a tap by position, and the adapter passes it on to
 * onClick only while the flag set by setClickAllowed is true.
 */
package com.bralevio.rc.games.tictactoe.ui.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bralevio.rc.games.R
import com.bralevio.rc.games.tictactoe.data.type.CrissCrossType
import com.bralevio.rc.games.tictactoe.data.type.FieldType
import com.bralevio.rc.games.tictactoe.ui.viewholder.FieldViewHolder

/**
 * The board's cells; taps reach onClick only while clicks are allowed.
 */
class FieldAdapter(
	private val fieldType: FieldType,
	private val board: List<CrissCrossType>,
	private val color: Int,
	private val onClick: (Int) -> Unit
) : RecyclerView.Adapter<FieldViewHolder>() {

	/**
	 * False until setClickAllowed(true) is called, so a new adapter ignores taps.
	 */
	private var clickAllowed = false

	fun setClickAllowed(allowed: Boolean) {
		clickAllowed = allowed
	}

	/**
	 * The flag is read when the tap happens, not when the holder is made, so a later
	 * setClickAllowed call also governs holders that already exist.
	 */
	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = FieldViewHolder(
		LayoutInflater.from(parent.context).inflate(R.layout.game_field_item, parent, false), color
	) { position -> if (clickAllowed) onClick(position) }

	override fun onBindViewHolder(holder: FieldViewHolder, position: Int) = holder.onBind(fieldType, position, board[position])

	override fun getItemCount() = board.size
}
