/*
 * Lists board sizes as chips labelled rows by rows through the game_field_size string. Tapping a
 * chip moves the check to it, rebinds every chip, and hands the chosen type to onSelect.
 */
package com.bralevio.rc.games.tictactoe.ui.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bralevio.rc.games.R
import com.bralevio.rc.games.tictactoe.data.type.FieldType
import com.google.android.material.chip.Chip

/**
 * The board sizes to choose from, the first one chosen at the start.
 */
class TypeAdapter(
	private val items: List<FieldType>,
	private val onSelect: (FieldType) -> Unit
) : RecyclerView.Adapter<TypeAdapter.TypeViewHolder>() {

	/**
	 * Index into items of the chip shown checked.
	 */
	private var selected = 0

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
		TypeViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.game_type_item, parent, false) as Chip)

	override fun onBindViewHolder(holder: TypeViewHolder, position: Int) = with(holder.chip) {
		val rows = items[position].rowCount
		text = context.getString(R.string.game_field_size, rows, rows)
		// Only the chip at the selected index is checked, so the chips act as a single choice.
		isChecked = position == selected
		setOnClickListener {
			selected = holder.bindingAdapterPosition
			// Rebinds every chip so the one checked before loses its check.
			notifyDataSetChanged()
			onSelect(items[selected])
		}
	}

	override fun getItemCount() = items.size

	class TypeViewHolder(val chip: Chip) : RecyclerView.ViewHolder(chip)
}
