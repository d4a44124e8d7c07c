/*
 * Holds one ad at a time. fetchAd asks its own AdmobFetcherV2 for an ad only while requests are
 * allowed and isAdExists is true. The callbacks fill the ad layout from a Google or Facebook
 * native ad and put it in place of any earlier child. adAvailable and isAdFailed report the
 * outcome to the owner.
 */
package com.sollavo.v2.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.bralevio.v2.rc.R
import com.clockbyte.admobadapter.AdViewHelper
import com.clockbyte.admobadapter.AdmobFetcherV2
import com.facebook.ads.Ad
import com.google.android.gms.ads.nativead.NativeAd
import com.sollavo.core.models.AdsModel

/**
 * A single native ad, fetched on its own through AdmobFetcherV2.
 */
class NativeAdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        FrameLayout(context, attrs), AdmobFetcherV2.AdmobListener {

    private val fetcher = AdmobFetcherV2(context)
    private var allowAdRequest = true
    private var adAvailable = false

    var isAdFailed = false
        private set

    fun attachAdsModel(adsModel: AdsModel) = fetcher.attachAdsModel(adsModel)

    fun setAllowAdRequest(allowAdRequest: Boolean) {
        this.allowAdRequest = allowAdRequest
    }

    fun isAdAvailable() = adAvailable

    fun fetchAd() {
        if (allowAdRequest && fetcher.isAdExists()) {
            fetcher.prefetchAd(this)
        }
    }

    override fun onGoogleAdFetched(ad: NativeAd?) {
        // A null Google ad shows nothing and leaves both flags as they were.
        ad ?: return
        val adView = inflateAdView() as com.google.android.gms.ads.nativead.NativeAdView
        showAd(AdViewHelper.bindUnifiedView(adView, ad, false))
    }

    override fun onFacebookAdFetched(ad: Ad?) {
        // Facebook ads other than NativeAd are ignored, and only the headline and body are filled
        // in.
        val nativeAd = ad as? com.facebook.ads.NativeAd ?: return
        val adView = inflateAdView()
        adView.findViewById<TextView>(R.id.ad_headline).text = nativeAd.adHeadline
        adView.findViewById<TextView>(R.id.ad_body).text = nativeAd.adBodyText
        showAd(adView)
    }

    override fun onLoadAdFailed(isGoogle: Boolean) {
        // A failure marks the view failed only while no ad has been shown, so an ad already in
        // place still counts as available.
        isAdFailed = !adAvailable
    }

    private fun inflateAdView() = LayoutInflater.from(context).inflate(R.layout.ad_unified_view_item, this, false)

    private fun showAd(adView: View) {
        removeAllViews()
        addView(adView)
        adAvailable = true
        isAdFailed = false
    }
}
