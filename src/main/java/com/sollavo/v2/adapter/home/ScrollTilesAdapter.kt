/*
 * Turns a legacy SectionModel and its tile list into a SectionModelNew, and passes every adapter
 * call to a ScrollTilesAdapterV3 built from it. Only the title, scroll flag, items per row and
 * tiles are carried over.
 */
package com.sollavo.v2.adapter.home

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.sollavo.core.models.home.TileModel
import com.sollavo.core.models.home.section.SectionModel
import com.sollavo.core.models.home.section.SectionModelNew

/**
 * The tiles row of a legacy section: the section's tiles shown as ScrollTilesAdapterV3 shows a
 * new section's.
 */
class ScrollTilesAdapter(context: Context,
                         section: SectionModel,
                         tiles: ArrayList<TileModel>,
                         listener: HomeTilesAdapter.OnItemClickListener) : RecyclerView.Adapter<HomeViewHolder>() {

    private val tilesAdapter = ScrollTilesAdapterV3(context, SectionModelNew().apply {
        title = section.title
        scroll = section.scroll
        itemsPerRaw = section.itemsPerRaw
        // The tile list is copied here, so later changes to the passed list don't reach this row.
        relatedTiles = tiles.toMutableList()
    }, listener)

    /**
     * Count, holder creation and binding all come from the inner adapter, so this one shows
     * exactly its rows.
     */
    override fun getItemCount() = tilesAdapter.itemCount

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = tilesAdapter.onCreateViewHolder(parent, viewType)

    override fun onBindViewHolder(holder: HomeViewHolder, position: Int) = tilesAdapter.onBindViewHolder(holder, position)
}
