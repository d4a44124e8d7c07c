/*
 * ViewPager2 adapter that creates one SectionHeroFragment per hero, shows its image center-cropped
 * and passes its tap to the listener with the hero item.
 */
package com.sollavo.v2.adapter.home

import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.sollavo.core.models.home.section.HeroItem
import com.sollavo.v2.fragments.SectionHeroFragment

/**
 * The pages of the hero carousel: one SectionHeroFragment a hero, whose taps reach the listener.
 */
class SectionHeroAdapter(fragmentActivity: FragmentActivity,
                         private val heroes: MutableList<HeroItem>,
                         private val listener: OnImageClick) : FragmentStateAdapter(fragmentActivity) {

    interface OnImageClick {
        fun onClick(heroItem: HeroItem)
    }

    /**
     * Read live from the list, so adding or removing heroes needs a notify to show.
     */
    override fun getItemCount() = heroes.size

    override fun createFragment(position: Int): Fragment = SectionHeroFragment().apply {
        setImage(heroes[position], ImageView.ScaleType.CENTER_CROP) { listener.onClick(it) }
    }
}
