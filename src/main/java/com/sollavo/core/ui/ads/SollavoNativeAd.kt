package com.sollavo.core.ui.ads

import android.view.View
import com.sollavo.core.models.AdsModel

/**
 * A native ad loader: loads ads of its network for the client's unit, checks and shows them.
 */
interface SollavoNativeAd : AdInterface {
    val adType: AdInterface.AdType

    fun adExists(): Boolean

    /**
     * The ad parameters are typed Any so one interface can carry each network's own ad class.
     */
    fun adIcon(ad: Any): Any?

    fun attacheAdsModel(adsModel: AdsModel)

    fun body(ad: Any): CharSequence?

    fun getViewWithAd(ad: Any, isLarge: Boolean): View

    fun header(ad: Any): CharSequence?

    fun isAdValid(ad: Any): Boolean

    fun load(maxCount: Int)

    fun clear()
}
