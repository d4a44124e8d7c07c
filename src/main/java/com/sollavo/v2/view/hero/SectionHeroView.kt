/*
 * Shows a horizontally paged carousel of hero items with a dot indicator, inside the ad-switching
 * frame of RootHeroView. Each time a page is selected, onPageSelected calls startHeroSwitchTimer.
 * That asks SectionHeroViewModel to wait the item's delay and then advance to the next page,
 * wrapping to the first. setHeroesList replaces the data, rebuilds the adapter with a click
 * handler and re-attaches the indicator. fragmentActivity must be set before that call.
 */
package com.sollavo.v2.view.hero

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.OnLifecycleEvent
import androidx.viewpager2.widget.ViewPager2

import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.sollavo.core.models.home.section.HeroItem
import com.sollavo.core.utils.LocaleUtils
import com.sollavo.core.utils.Logger
import com.sollavo.v2.activities.PremiumPodcastsActivity
import com.sollavo.v2.adapter.home.SectionHeroAdapter
import com.sollavo.v2.common.PreferenceSettings
import com.sollavo.v2.models.SectionHeroViewModel
import com.sollavo.v2.presenters.PremiumPodcastPresenter
import com.bralevio.v2.rc.R

class SectionHeroView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : RootHeroView(context, attrs) {
    private val heroViewModel = SectionHeroViewModel()
    /**
     * Used only to build the adapter, so it must be assigned before setHeroesList.
     */
    lateinit var fragmentActivity: FragmentActivity
    lateinit var imagePager: ViewPager2
    lateinit var tabsDots: TabLayout
    var heroesList: MutableList<HeroItem>? = null
    private var adapter: SectionHeroAdapter? = null

    companion object {
        const val TAG = "SectionHeroView"
    }

    /**
     * Lazy because tabsDots and imagePager are lateinit and only assigned in findViews. Its
     * arguments turn on auto-refresh and smooth scrolling. The strategy only logs, so tabs get no
     * text.
     */
    private val tabMediator: TabLayoutMediator by lazy {
        val onConfigurationStrategy: TabLayoutMediator.TabConfigurationStrategy = TabLayoutMediator.TabConfigurationStrategy { _, position ->
            Logger.logD("Show hero at position $position")
        }
        TabLayoutMediator(tabsDots, imagePager, true, true, onConfigurationStrategy)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    private fun onHeroStart() {
        heroViewModel.isStopped = false
    }

    /**
     * Stop marks the model stopped and clears it. Start only resets the flag, and the next timer
     * begins on the next page selection.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    private fun onHeroStop() {
        heroViewModel.isStopped = true
        heroViewModel.clear()
    }

    private fun setCurrentItem(position: Int, listSize: Int) {
        // Posted to the main looper so the pager changes on the UI thread, whatever thread the
        // timer callback uses.
        Handler(Looper.getMainLooper()).post {
            Logger.logD("SectionHeroView: Make image switch on the main thread")
            when {
                // With listSize 3, position 2 gives 3 >= 3 and wraps to 0, while position 0 moves
                // to 1.
                position + 1 >= listSize ->
                    imagePager.setCurrentItem(0)
                else -> {
                    imagePager.setCurrentItem(position + 1)
                }
            }
        }
    }

    private fun setupView() {
        // Every page change, whether from a swipe or from the timer, schedules the next automatic
        // switch. This keeps the carousel cycling.
        imagePager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                Logger.logD("SectionHeroView: Image Hero View page selected")
                startHeroSwitchTimer(position)
            }
        })
    }

    override fun layoutID(): Int {
        return R.layout.layout_scroll_hero
    }

    override fun findViews(context: Context) {
        imagePager = findViewById(R.id.herosList)
        // The indicator copies this direction below so its dots follow the same order in RTL
        // locales.
        imagePager.layoutDirection = if (LocaleUtils.getInstance().isRtlLocale()) ViewPager2.LAYOUT_DIRECTION_RTL else ViewPager2.LAYOUT_DIRECTION_LTR
        imagePager.orientation = ViewPager2.ORIENTATION_HORIZONTAL
        imagePager.requestDisallowInterceptTouchEvent(true)

        tabsDots = findViewById(R.id.herosIndicator)
        tabsDots.layoutDirection = imagePager.layoutDirection
        setupView()
    }

    override fun dataFromAttributeSet(context: Context, attrs: AttributeSet?) {
        // NOP
    }

    /**
     * Does nothing while heroesList is null. position must index into the list, which holds when
     * it comes from an adapter built on the same list.
     */
    fun startHeroSwitchTimer(position: Int) {
        Logger.logD("SectionHeroView: Image Hero View: setup image switcher")
        heroesList?.let { list ->
            heroViewModel.switchWithDelay(list[position].delay, position) {
                setCurrentItem(it, list.size)
            }
        }
    }

    fun setHeroesList(heroesList: MutableList<HeroItem>, heroClick: () -> Unit) {
        // Detached before the adapter is swapped and attached afterwards, so the dots are rebuilt
        // for the new page count.
        tabMediator.detach()
        this.heroesList = heroesList

        adapter = SectionHeroAdapter(fragmentActivity, heroesList, object : SectionHeroAdapter.OnImageClick {
            override fun onClick(heroItem: HeroItem) {
                var subTitle = ""
                var title = ""
                var source = ""
                var imageUrl = ""
                var needToOpen = true
                // A related tile supplies all four fields and always opens the premium screen.
                heroItem.relatedTile?.let { relatedTile ->
                    title = relatedTile.title
                    subTitle = relatedTile.subtitle
                    source = relatedTile.source
                    imageUrl = relatedTile.imageUrl
                } ?: run {
                    // Without a related tile, the title is the subtitle, falling back to the title
                    // and then to "". When openList is "CurrentShow", the screen is not opened and
                    // heroClick runs instead.
                    source = heroItem.openList
                    imageUrl = heroItem.url
                    val heroTitle = heroItem.title ?: ""
                    title = heroItem.subtitle ?: heroTitle
                    subTitle = ""
                    needToOpen = source != "CurrentShow"
                }
                if (needToOpen) {
                    Intent(context, PremiumPodcastsActivity::class.java).apply {
                        putExtra(PremiumPodcastPresenter.PREMIUM_TITLE_KEY, title)
                        putExtra(PremiumPodcastPresenter.PREMIUM_DESCRIPTION_KEY, subTitle)
                        putExtra(PremiumPodcastPresenter.PREMIUM_IMAGE_KEY, imageUrl)
                        putExtra(PremiumPodcastPresenter.PREMIUM_LIST_SOURCE_KEY, source)
                        // A fixed SKU string is passed, and the chosen source is saved in
                        // preferences before the activity starts.
                        putExtra(PremiumPodcastPresenter.PREMIUM_SKU_NAME_KEY, "sub1")
                        PreferenceSettings.getInstance().lastSelectedSources = source
                    }.also {
                        context.startActivity(it)
                    }
                } else {
                    heroClick()
                }
            }

        })
        this.imagePager.adapter = adapter
        tabMediator.attach()
    }

}
