/*
 * Hosts a hero area that takes turns with a native ad in the same frame. Construction runs
 * makeFirstSetup, then initView, which inflates the subclass layout and wires the ad view and
 * container. Five seconds later it builds a HeroAdSwitcher whose callback flips visibility between
 * the two. The resume, pause and destroy handlers and setAdAvailable then start, stop or clear
 * that switcher's timer and gate ad requests. The isAdAvailable flag is shared by every method and
 * blocks all ad work once it is false.
 */
package com.sollavo.v2.view.hero

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout

import androidx.cardview.widget.CardView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent

import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.core.utils.Logger
import com.sollavo.v2.utils.HeroAdSwitcher
import com.sollavo.v2.view.NativeAdView
import com.bralevio.v2.rc.R

/**
 * The abstract hooks are called from this constructor, before a subclass's own property
 * initializers have run, so overrides may only assign lateinit or uninitialized fields.
 */
abstract class RootHeroView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr),
    LifecycleObserver {
    private var heroContainer: View? = null
    /**
     * Set to true during construction before the subclass reads its attributes.
     */
    private var isAdAvailable = false
    private var heroAd: NativeAdView? = null
    /**
     * Stays null until the delayed setup succeeds, so the lifecycle handlers do nothing before
     * then.
     */
    var switcher: HeroAdSwitcher? = null

    abstract fun layoutID(): Int
    abstract fun findViews(context: Context)
    abstract fun dataFromAttributeSet(context: Context, attrs: AttributeSet?)

    init {
        makeFirstSetup(context, attrs)
        initView(context)
    }

    private fun initView(context: Context) {
        // In the layout editor, inflation is all that happens; no ad or switcher is wired.
        LayoutInflater.from(context).inflate(layoutID(), this, true)
        if (isInEditMode) return
        heroAd = findViewById(R.id.heroAd)
        SollavoDataStore.getInstance().clientFeatures?.featureAds?.let { heroAd?.attachAdsModel(it) }
        heroContainer = findViewById(R.id.heroContainer)
        findViews(context)
        setupAdSwitcher()
    }

    private fun makeFirstSetup(context: Context, attrs: AttributeSet?) {
        setAdAvailable(true)
        dataFromAttributeSet(context, attrs)
    }

    private fun setupAdSwitcher() {
        // The switcher is created only after 5000 ms, so any ON_RESUME that arrives earlier finds
        // a null switcher and is ignored; the resumed-state check below covers that case.
        Handler(Looper.getMainLooper()).postDelayed({
            // First, we check that the advertisement is available, otherwise there is no point in switching
            if (isAdAvailable && heroAd!!.isAdAvailable()) {
                switcher =
                    HeroAdSwitcher(context, fun(type: HeroAdSwitcher.TopContainerType) {
                        // Re-posted to the main looper so view visibility is changed on the UI
                        // thread.
                        Handler(Looper.getMainLooper()).post {
                            when (type) {
                                HeroAdSwitcher.TopContainerType.HEROVIEW -> {
                                    Logger.logD("RootHeroView: switch to display an ad")
                                    //The order is inverted. Start checking the advertisement
                                    heroAd?.let {
                                        // Displayed only if there is an advertisement
                                        if (!it.isAdFailed) {
                                            heroAd!!.visibility = View.VISIBLE
                                            // INVISIBLE keeps the hero's layout space while the ad
                                            // covers it.
                                            heroContainer?.visibility = View.INVISIBLE
                                        }
                                    }
                                }
                                HeroAdSwitcher.TopContainerType.AD -> {
                                    Logger.logD("RootHeroView: switch to display a HeroView")
                                    heroAd?.apply {
                                        // GONE hides the ad, and a fresh ad is requested for the
                                        // next turn.
                                        visibility = View.GONE
                                        fetchAd()
                                    }
                                    heroContainer?.visibility = View.VISIBLE
                                }
                                else -> {}
                            }
                        }
                    })
                // made on a resumed screen, it has had its resume already: it starts switching now
                if ((context as? LifecycleOwner)?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.RESUMED) == true) switcher?.setup(true)
            }
        }, 5000)
    }

    /**
     * This and the next two handlers fire only for a lifecycle this view has been registered with
     * as an observer.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    open fun startSwitchTimer() {
        // This handler and the two below it return early until both ads are enabled and the
        // switcher exists.
        if (!isAdAvailable || switcher == null) return
        heroAd!!.setAllowAdRequest(true)
        switcher?.setup(true)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    open fun stopSwitchTimer() {
        if (!isAdAvailable || switcher == null) return
        heroAd!!.setAllowAdRequest(false)
        switcher?.setup(false)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    open fun clearSwitchTimer() {
        if (!isAdAvailable || switcher == null) return
        heroAd!!.setAllowAdRequest(false)
        switcher?.clearTimer()
    }

    fun isAdAvailable(): Boolean {
        return isAdAvailable
    }

    fun removeCornerRadius() {
        heroContainer?.let {
            if (it is CardView)
                it.radius = 0f
        }
    }

    fun setAdAvailable(value: Boolean) {
        isAdAvailable = value
        // Disabling stops an existing switcher and blocks requests, but the switcher field is
        // kept. If this is called before the 5 s delay ends, no switcher is ever built.
        if (!value) {
            switcher?.let {
                it.clearTimer()
                heroAd!!.setAllowAdRequest(false)
            }
        }
    }

    fun setAllowAdRequest(allowAdRequest: Boolean) {
        heroAd?.let {
            // When ads are disabled, the request flag is always forced to false. fetchAd is called
            // either way.
            it.setAllowAdRequest(if (isAdAvailable) allowAdRequest else false)
            it.apply {
                fetchAd()
            }
        }
    }

    fun setTopMargin(margin: Int) {
        if (isAdAvailable) {
            heroAd?.let {
                // The ad's layout params must be RelativeLayout.LayoutParams, or the cast throws.
                val params = it.layoutParams as RelativeLayout.LayoutParams
                params.topMargin = margin
                it.layoutParams = params
            }
        }
    }
}
