/*
 * Borrows ads from the shared AdmobFetcherV3 instance. fetchAd registers the view as a listener
 * and shows any ad the pool already holds. onAdFetched shows the first LOADED ad of a later batch,
 * or else its first ad, but only while none is shown. Each shown ad is marked SHOWN, and destroy
 * unregisters the view and empties it.
 */
package com.sollavo.v2.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.clockbyte.admobadapter.AdmobFetcherV3
import com.sollavo.core.models.AdsModel
import com.sollavo.core.ui.ads.AdInterface
import com.sollavo.core.ui.ads.NativeAdObj

/**
 * A native ad lent from the app's ad pool (AdmobFetcherV3), one not shown yet when it has one.
 */
class NativeAdViewV2 @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        FrameLayout(context, attrs), AdmobFetcherV3.AdmobListener {

    private val fetcher = AdmobFetcherV3.getInstance(context)
    private var allowAdRequest = true
    private var adAvailable = false
    var isLarge = false

    var isAdFailed = false
        private set

    fun attachAdsModel(adsModel: AdsModel) = fetcher.attachAdsModel(adsModel)

    fun setAllowAdRequest(allowAdRequest: Boolean) {
        this.allowAdRequest = allowAdRequest
    }

    fun isAdAvailable() = adAvailable

    /**
     * Shows an ad of the pool at once, or the first that arrives.
     */
    fun fetchAd() {
        if (!fetcher.isAdExists()) return
        fetcher.addListener(this)
        // allowAdRequest is passed to getFetchedAd; a null result leaves the view waiting for
        // onAdFetched.
        fetcher.getFetchedAd(allowAdRequest)?.let { showAd(it) }
    }

    fun destroy() {
        fetcher.removeListener(this)
        removeAllViews()
        adAvailable = false
    }

    override fun onAdFetched(fetchedAds: ArrayList<NativeAdObj>) {
        if (!adAvailable) {
            (fetchedAds.firstOrNull { it.adState == AdInterface.AdState.LOADED } ?: fetchedAds.firstOrNull())?.let { showAd(it) }
        }
    }

    override fun onLoadAdFailed(adType: AdInterface.AdType) {
        isAdFailed = !adAvailable
    }

    private fun showAd(ad: NativeAdObj) {
        removeAllViews()
        // isLarge is read only here, when an ad is placed, so changing it later does not affect an
        // ad already shown.
        addView(ad.adView(isLarge))
        ad.adState = AdInterface.AdState.SHOWN
        adAvailable = true
        isAdFailed = false
    }
}
