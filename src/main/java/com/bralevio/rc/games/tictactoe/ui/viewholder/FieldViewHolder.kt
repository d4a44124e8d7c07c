/*
 * Renders one cell of a square tic-tac-toe grid inside a RecyclerView. onBind wires the click to
 * report the bound position, shows and tints the player's image in the holder's color, then calls
 * setupItem. setupItem sizes the cell to the screen width divided by rowCount. It pads only the
 * inner edges, so the grid's outer border stays flush.
 */
package com.bralevio.rc.games.tictactoe.ui.viewholder

import android.content.res.ColorStateList
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.cardview.widget.CardView
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.bralevio.rc.games.R
import com.bralevio.rc.games.tictactoe.data.type.CrissCrossType
import com.bralevio.rc.games.tictactoe.data.type.FieldType

class FieldViewHolder(
    view: View,
    private val color: Int,
    private val itemClick: (Int) -> Unit
) : RecyclerView.ViewHolder(view) {

    private val fieldCard: CardView = view.findViewById(R.id.gameTypeCard)
    private val fieldImage: ImageView = view.findViewById(R.id.imageType)

    private fun setupItem(
        fieldType: FieldType,
        position: Int
    ) {
        val widthScreenPixels = itemView.context.resources.displayMetrics.widthPixels
        val itemLayoutParams = itemView.layoutParams as ViewGroup.MarginLayoutParams

        val padding = itemView.context.resources.getDimension(fieldType.paddingSource).toInt()
        // With a 1080 px wide screen and rowCount 3, each cell becomes a 360 × 360 px square.
        val newSize = widthScreenPixels / fieldType.rowCount
        itemLayoutParams.height = newSize
        itemLayoutParams.width = newSize

        val startPadding: Int
        val endPadding: Int

        when {
            // The column index is position % rowCount; in a 3-wide grid, positions 0, 3 and 6 are
            // the first column and get no start padding. When rowCount is 1, this branch always
            // wins.
            position % fieldType.rowCount == 0 -> {
                endPadding = padding
                startPadding = 0
            }
            position % fieldType.rowCount == fieldType.rowCount - 1 -> {
                startPadding = padding
                endPadding = 0
            }
            else -> {
                startPadding = padding
                endPadding = padding
            }
        }

        val topPadding: Int
        val bottomPadding: Int

        when {
            // The row index is position / rowCount, which assumes as many rows as columns; in a
            // 3-wide grid, positions 6–8 fall in the last row.
            position / fieldType.rowCount == 0 -> {
                topPadding = 0
                bottomPadding = padding
            }
            position / fieldType.rowCount == fieldType.rowCount - 1 -> {
                topPadding = padding
                bottomPadding = 0
            }
            else -> {
                topPadding = padding
                bottomPadding = padding
            }
        }

        // The padded border exposes this background, which uses the same color as the image tint.
        itemView.setBackgroundColor(color)
        itemView.setPadding(
            startPadding,
            topPadding,
            endPadding,
            bottomPadding
        )
        // Reassigning the params makes the new size and margins take effect on the next layout.
        itemView.layoutParams = itemLayoutParams
    }

    fun onBind(
        type: FieldType,
        position: Int,
        playerType: CrissCrossType
    ) {
        // The lambda captures the position passed at bind time, not one read at click time.
        fieldCard.setOnClickListener { itemClick.invoke(position) }
        fieldImage.setImageResource(playerType.imgSource)
        ImageViewCompat.setImageTintList(fieldImage, ColorStateList.valueOf(color))
        setupItem(type, position)
    }
}
