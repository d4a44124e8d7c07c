package com.sollavo.v2.adapter.home

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Holder of the home lists: binds by tile position and hands taps on its item to handleClick.
 */
abstract class HomeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    init {
        // The listener is set once, when the holder is made. handleClick has to find the item the
        // holder is bound to at that moment.
        itemView.setOnClickListener { handleClick(it) }
    }

    abstract fun onBindView(position: Int)
    abstract fun handleClick(v: View)
}
