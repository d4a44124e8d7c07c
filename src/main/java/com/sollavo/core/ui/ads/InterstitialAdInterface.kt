/*
 * Declares what an interstitial provider offers: setup from an AdsModel, loading and state
 * queries, showing, and cancelling. showWithRecycler returns whether an ad was shown, and recycler
 * defaults to null.
 */
package com.sollavo.core.ui.ads

import android.app.Activity
import androidx.recyclerview.widget.RecyclerView
import com.sollavo.core.models.AdsModel

interface InterstitialAdInterface {
    fun cancelAll()

    val adType: AdType

    fun isAdLoaded(): Boolean

    fun isAdLoading(): Boolean

    fun isAdShowing(): Boolean

    fun load()

    fun setupWithAdsModel(adsModel: AdsModel, allowVideoAd: Boolean)

    fun showWithRecycler(isPlaying: Boolean, activity: Activity, recycler: RecyclerView? = null, type: Int): Boolean

    fun setListener(adLoadListener: AdLifecycleCallback)

    enum class AdType {
        GOOGLE, FACEBOOK
    }
}
