/*
 * Base RecyclerView adapter for home-screen tiles that routes the standard adapter callbacks to
 * abstract hooks supplied by a subclass. Item count, view type and holder creation pass straight
 * through. Binding first maps the adapter position with getTilePosition and hands the result to
 * the holder, so subclasses with header rows can translate list positions into tile positions.
 */
package com.sollavo.v2.adapter.home

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.RecyclerView
import com.sollavo.core.models.Model
import com.sollavo.core.models.ShowModel
import com.sollavo.core.models.SongModel
import com.sollavo.core.models.home.TileModel
import com.sollavo.core.utils.Logger

abstract class HomeTilesAdapter<T : HomeViewHolder>(val context: Context, val lifecycle: Lifecycle) :
    RecyclerView.Adapter<T>() {

    /**
     * Assigning a width, even the same value, rebinds every row through notifyDataSetChanged so
     * tiles can be laid out against the new parent size.
     */
    var parentWidth: Int = 0
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    interface OnItemClickListener {
        fun onTileClick(model: TileModel?, position: Int, tileView: View?)
        fun onLongTileClick(model: TileModel?, position: Int, tileView: View?)
        fun onHeroClick(model: ShowModel?, showView: View?)
    }

    abstract fun removeObserver()
    abstract fun setFeeds(feedModel: Model?, updateAdapter: Boolean = true)
    abstract fun isHeader(position: Int): Boolean
    abstract fun getTilePosition(position: Int): Int
    abstract fun getItemType(position: Int): Int
    abstract fun createHolder(parent: ViewGroup, viewType: Int): T
    abstract fun getItemsCount(): Int
    abstract fun setOnItemClickListener(listener: OnItemClickListener)
    abstract fun setCurrentShow(show: ShowModel?)
    abstract fun setPlayingSong(song: SongModel?)
    abstract fun setAllowAdRequest(allowAdRequest: Boolean)
    abstract fun search(query: String)

    override fun getItemCount() = getItemsCount()
    override fun getItemViewType(position: Int) = getItemType(position)

    override fun onBindViewHolder(holder: T, position: Int) {
        Logger.logD("${javaClass.simpleName} : BindViewHolder with position - $position")
        // The holder receives the translated tile position, not the raw adapter position.
        holder.onBindView(position = getTilePosition(position))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        createHolder(parent, viewType)

}
