package com.sollavo.v2.viewholder.hero

import android.view.View
import androidx.fragment.app.FragmentActivity
import com.sollavo.core.models.home.section.HeroItem
import com.sollavo.v2.adapter.home.HomeViewHolder
import com.sollavo.v2.view.hero.RootHeroView
import com.sollavo.v2.view.hero.SectionHeroView

/**
 * Holds the hero carousel of a home list. Its heroes are set once, when it is made; a tap on the
 * carousel that no page takes reaches onClick with the holder's position.
 */
class ScrollHeroViewHolder(view: RootHeroView,
                           activity: FragmentActivity,
                           heroes: List<HeroItem>?,
                           private val onClick: (View, Int) -> Unit) : HomeViewHolder(view) {

    init {
        // Other hero views, or null heroes, get no carousel. handleClick still reports taps.
        if (view is SectionHeroView && heroes != null) {
            view.fragmentActivity = activity
            // The position is read at the tap, so it follows moves. It is NO_POSITION (-1) while
            // the holder has no adapter position.
            view.setHeroesList(heroes.toMutableList()) { onClick(itemView, absoluteAdapterPosition) }
        }
    }

    override fun onBindView(position: Int) {
        // Nothing to bind: the carousel keeps its pages
    }

    override fun handleClick(v: View) {
        onClick(v, absoluteAdapterPosition)
    }
}
