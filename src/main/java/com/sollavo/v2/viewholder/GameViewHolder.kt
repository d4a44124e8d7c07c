/*
 * Binds one game entry of a two-column list. onBind sizes and pads the cell from its adapter
 * position, sets the image and title resources and localizes the title. Clicks go to gameClick
 * with the entry's game type.
 */
package com.sollavo.v2.viewholder

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.sollavo.core.utils.LocaleUtils
import com.sollavo.v2.game.`object`.GameObject
import com.bralevio.rc.games.GameType
import com.bralevio.rc.games.extension.localize
import com.bralevio.v2.rc.R

class GameViewHolder(
    view: View,
    private val gameClick: (GameType) -> Unit
) : RecyclerView.ViewHolder(view) {

	private val gameImage = view.findViewById<ImageView>(R.id.field_image)
	private val gameTitle = view.findViewById<TextView>(R.id.game_title)

	private fun setupViewItem(game: GameObject) {
		gameImage.setImageResource(game.gameImageRes)
		gameTitle.setText(game.gameTitleRes)
		// setText put in the raw resource string, so a key starting with "::" is resolved here and
		// kept in the view tag.
		gameTitle.localize(LocaleUtils.getInstance())
	}

	// Two-column grid: side padding depends on the column, top/bottom padding on the row.
	private fun setupViewItemSize(position: Int) {
		val lp = itemView.layoutParams as ViewGroup.MarginLayoutParams
		val padding = itemView.context.resources.getDimension(R.dimen.medium_padding).toInt()
		// Each cell gets half of the screen width minus the outer padding, e.g. (1080 - 2*32) / 2
		// = 508 px.
		val cellWidth = (itemView.context.resources.displayMetrics.widthPixels - (padding * 2)) / 2

		lp.width = cellWidth

		val rightPadding: Int
		val leftPadding: Int

		// Even positions form the left column and odd positions the right. Each cell gives half a
		// padding toward the other column, so the gap between columns totals one padding.
		when (position % 2) {
			0 -> {
				leftPadding = 0
				rightPadding = padding / 2
			}

			1 -> {
				leftPadding = padding / 2
				rightPadding = 0
			}

			else -> {
				leftPadding = padding / 2
				rightPadding = padding / 2
			}
		}

		val topPadding: Int
		val bottomPadding: Int
		// The first row gets a full top padding, and later rows use half, so stacked halves make
		// one padding between rows.
		when (position / 2) {
			0 -> {
				topPadding = padding
				bottomPadding = padding / 2
			}

			1 -> {
				topPadding = padding / 2
				bottomPadding = topPadding
			}

			else -> {
				topPadding = padding / 2
				bottomPadding = topPadding
			}
		}

		itemView.setPadding(leftPadding, topPadding, rightPadding, bottomPadding)
		itemView.layoutParams = lp
	}

	fun onBind(
		position: Int,
		game: GameObject
	) {
		setupViewItemSize(position)
		setupViewItem(game)
		// The listener is set again on every bind, so a recycled view reports the game it
		// currently shows.
		itemView.setOnClickListener { gameClick(game.gameType) }
	}
}
