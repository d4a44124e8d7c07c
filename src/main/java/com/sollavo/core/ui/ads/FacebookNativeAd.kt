/*
 * Loads native ads from Facebook Audience Network, hands each loaded ad to a listener, and renders
 * an ad's headline and body into the app's ad layout. attacheAdsModel picks the placement, and
 * load posts one request per wanted ad to the main thread. The NativeAd objects passed to
 * onAdFetched are the same ads later given back to isAdValid and getViewWithAd. clear only drops
 * the listener, so callbacks that arrive afterwards go nowhere.
 */
package com.sollavo.core.ui.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.bralevio.v2.rc.R
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.NativeAd
import com.facebook.ads.NativeAdListener
import com.sollavo.core.models.AdsModel

/**
 * Facebook Audience Network native ads. Its own network's unit is the client's native unit; as
 * the fallback of Google's (useFallbackPlacement) it uses the Facebook placement.
 */
class FacebookNativeAd(
        private val context: Context,
        private var adLoadListener: AdInterface.OnAdLoadListener?,
        private val useFallbackPlacement: Boolean = false
) : SollavoNativeAd {

    /**
     * Two-argument constructor with the fallback off, callable from Java, where Kotlin's default
     * argument is not visible.
     */
    constructor(context: Context, adLoadListener: AdInterface.OnAdLoadListener) : this(context, adLoadListener, false)

    override val adType: AdInterface.AdType = AdInterface.AdType.FACEBOOK

    private var placementId: String? = null

    /**
     * Returns false until attacheAdsModel has set a non-empty placement.
     */
    override fun adExists(): Boolean = !TextUtils.isEmpty(placementId)

    override fun adIcon(ad: Any): Any? = null

    override fun attacheAdsModel(adsModel: AdsModel) {
        placementId = if (useFallbackPlacement) adsModel.facebookNativeAd else adsModel.advancedNativeAd
    }

    override fun body(ad: Any): CharSequence? = (ad as? NativeAd)?.adBodyText

    override fun header(ad: Any): CharSequence? = (ad as? NativeAd)?.adHeadline

    /**
     * An ad that is not a NativeAd yields null texts, so it is never valid.
     */
    override fun isAdValid(ad: Any): Boolean = !TextUtils.isEmpty(header(ad)) && !TextUtils.isEmpty(body(ad))

    /**
     * The ad's texts in the native ad layout.
     */
    override fun getViewWithAd(ad: Any, isLarge: Boolean): View {
        val view = LayoutInflater.from(context).inflate(
                if (isLarge) R.layout.ad_unified_view_item_large else R.layout.ad_unified_view_item, null, false)
        // The view is inflated with no parent, so its layout params are set here to fill a
        // FrameLayout.
        view.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        view.findViewById<TextView>(R.id.ad_headline).text = header(ad)
        view.findViewById<TextView>(R.id.ad_body).text = body(ad)
        return view
    }

    /**
     * Facebook loads one ad a request, so as many requests go out as ads are wanted.
     */
    override fun load(maxCount: Int) {
        repeat(maxCount) {
            // placementId is read when each posted task runs, not when load is called. A maxCount
            // of zero or less posts nothing. Each ad loads on its own, so for a maxCount of 3 the
            // listener can see three fetches, three errors or a mix.
            Handler(Looper.getMainLooper()).post {
                val nativeAd = NativeAd(context, placementId)
                nativeAd.loadAd(nativeAd.buildLoadAdConfig().withAdListener(object : NativeAdListener {
                    override fun onMediaDownloaded(ad: Ad) {}

                    override fun onError(ad: Ad, error: AdError) {
                        adLoadListener?.onError(adType, error.errorCode, error.errorMessage)
                    }

                    override fun onAdLoaded(ad: Ad) {
                        // For every ad, onAdLoaded fires before onAdFetched, and onAdFetched
                        // passes the NativeAd object itself.
                        adLoadListener?.onAdLoaded()
                        adLoadListener?.onAdFetched(this@FacebookNativeAd, nativeAd)
                    }

                    override fun onAdClicked(ad: Ad) {
                        adLoadListener?.onAdClicked()
                    }

                    override fun onLoggingImpression(ad: Ad) {
                        adLoadListener?.onAdImpression()
                    }
                }).build())
            }
        }
    }

    override fun clear() {
        adLoadListener = null
    }
}
