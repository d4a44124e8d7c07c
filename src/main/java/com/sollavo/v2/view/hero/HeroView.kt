package com.sollavo.v2.view.hero

import android.content.Context
import android.util.AttributeSet
import com.sollavo.core.models.ShowModel
import com.sollavo.core.models.SongModel
import com.sollavo.v2.view.HeroViewV2
import com.sollavo.v2.view.LikeView
import com.bralevio.v2.rc.R

/**
 * The hero of a home list: a HeroViewV2's banner (show, song or image) as the content that
 * RootHeroView alternates with its native ad.
 */
class HeroView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : RootHeroView(context, attrs) {
    // no initialiser: findViews sets it during the base constructor
    private lateinit var content: HeroViewV2

    /**
     * The layout must hold a HeroViewV2 with id heroContainer, or findViews fails.
     */
    override fun layoutID(): Int {
        return R.layout.view_hero_home
    }

    override fun findViews(context: Context) {
        content = findViewById(R.id.heroContainer)
        // RootHeroView shows the ad here, so the banner shows none of its own
        content.setAdAvailable(false)
    }

    override fun dataFromAttributeSet(context: Context, attrs: AttributeSet?) {
        // NOP
    }

    fun needToUseMeasuredDimm(value: Boolean) = content.needToUseMeasuredDimm(value)

    fun setBlurBackground(value: Boolean) = content.setBlurBackground(value)

    fun setImageRatio(ratio: Float) = content.setImageRatio(ratio)

    fun hideLikeView() = content.hideLikeView()

    fun showLikeView() = content.showLikeView()

    /**
     * A null url is passed on to the banner as it is.
     */
    fun setImage(imageUrl: String?) = content.setImage(imageUrl)

    /**
     * A null show (none known yet) leaves the banner as it is.
     */
    fun setShow(show: ShowModel?, likeViewState: LikeView.LikeViewState) {
        show?.let { content.setShow(it, likeViewState) }
    }

    /**
     * As with setShow, a null song leaves the banner as it is.
     */
    fun setSong(song: SongModel?, likeViewState: LikeView.LikeViewState) {
        song?.let { content.setSong(it, likeViewState) }
    }
}
