/*
 * Loads Google native ads through an AdLoader and turns them into views. attacheAdsModel stores
 * the unit id and builds the loader, and this must happen before load because the loader is
 * lateinit. Each fetched NativeAd goes to the listener's onAdFetched together with this object.
 * The AdListener callbacks overridden here are forwarded to the same listener until clear nulls
 * it. The header, body and icon accessors take an untyped ad and return null for anything that is
 * not a NativeAd.
 */
package com.sollavo.core.ui.ads

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import com.clockbyte.admobadapter.AdViewHelper
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.nativead.NativeAdView
import com.sollavo.core.models.AdsModel
import com.sollavo.core.utils.Logger
import com.bralevio.v2.rc.R

class GoogleNativeAd(private val mContext: Context, private var adLoadListener: AdInterface.OnAdLoadListener?) : AdListener(), SollavoNativeAd {

    companion object{
        const val TAG = "GoogleNative"
    }

    override val adType: AdInterface.AdType = AdInterface.AdType.GOOGLE

    private var admobReleaseUnitId: String? = null
    private lateinit var adLoader: AdLoader

    init {
        AdsManager.muteMobileAd(true)
    }

    override fun adExists(): Boolean {
        // True once attacheAdsModel has stored a non-empty advancedNativeAd id.
        return !TextUtils.isEmpty(admobReleaseUnitId)
    }

    private fun createView(isLarge: Boolean): View {
        val inflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // The view is inflated with no parent, so the XML root's layout attributes are not
        // applied; MATCH_PARENT FrameLayout params are set below instead.
        val nativeAdView =
            inflater.inflate(if (isLarge) R.layout.ad_unified_view_item_large else R.layout.ad_unified_view_item, null, false) as NativeAdView
        nativeAdView.layoutParams =
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        return nativeAdView
    }

    override fun adIcon(ad: Any): Any? {
        return if (ad is NativeAd) ad.icon else null
    }

    override fun attacheAdsModel(adsModel: AdsModel) {
        this.admobReleaseUnitId = adsModel.advancedNativeAd
        setupGoogleAds()
    }

    override fun body(ad: Any): CharSequence? {
        return if (ad is NativeAd) ad.body else null
    }

    override fun getViewWithAd(ad: Any, isLarge: Boolean): View {
        val view = createView(isLarge)
        if (view is NativeAdView) {
            // The cast throws if ad is not a NativeAd, so callers must pass an ad delivered by
            // onAdFetched.
            AdViewHelper.bindUnifiedView(view, ad as NativeAd, isLarge)
        }
        return view
    }

    override fun header(ad: Any): CharSequence? {
        return if (ad is NativeAd) ad.headline else null
    }

    override fun isAdValid(ad: Any): Boolean {
        // Headline and body must both be non-empty; a non-NativeAd yields null for both and is
        // therefore invalid.
        return !TextUtils.isEmpty(header(ad)) && !TextUtils.isEmpty(body(ad))
    }

    override fun load(maxCount: Int) {
        loadMultipleGoogleAds(maxCount)
    }

    override fun onAdClicked() {
        super.onAdClicked()
        adLoadListener?.onAdClicked()
    }

    override fun onAdClosed() {
        super.onAdClosed()
        adLoadListener?.onAdClosed()
    }

    override fun onAdFailedToLoad(loadError: LoadAdError) {
        Logger.logD("GoogleNativeAd: Google onAdFailedToLoad $loadError")
        // Forwards the GMS error code with a fixed message.
        adLoadListener?.onError(adType, loadError.code, "Failed to load Google Ad")
    }

    override fun onAdImpression() {
        super.onAdImpression()
        adLoadListener?.onAdImpression()
    }

    override fun onAdLoaded() {
        super.onAdLoaded()
        adLoadListener?.onAdLoaded()
    }

    override fun onAdOpened() {
        super.onAdOpened()
        adLoadListener?.onAdDisplayed()
    }

    override fun clear() {
        // After this, fetched ads and all forwarded callbacks are dropped, because every forward
        // goes through the nullable listener.
        this.adLoadListener = null
    }

    private fun loadMultipleGoogleAds(adCount: Int) {
        var adCount = adCount
        // Requests are capped at five: load(8) asks for 5, and load(3) asks for 3.
        if (adCount > 5) adCount = 5
        Logger.logD("GOOGLE_NATIVE_AD: Load $adCount google ad(s)")

        // Throws if attacheAdsModel has not yet initialized adLoader.
        adLoader.loadAds(adRequest, adCount)
    }

    /* Creates an instance of GMS AdRequest*/
    @get:Synchronized
    private val adRequest: AdRequest
        get() = AdRequest.Builder().build()

    /**
     * Runs under this object's lock, the same lock the adRequest getter takes.
     */
    @Synchronized
    private fun setupGoogleAds() {
        // A null id becomes an empty string because the builder takes a non-null String.
        val admobUnitId: String = if (TextUtils.isEmpty(admobReleaseUnitId)) "" else admobReleaseUnitId!!
        val videoOptions = VideoOptions.Builder().setStartMuted(true).build()
        // The loader is rebuilt on every attacheAdsModel call, replacing the previous one. The
        // lambda reads adLoadListener when each ad arrives, so clear also applies to later ads.
        adLoader = AdLoader.Builder(mContext, admobUnitId)
            .forNativeAd { unifiedNativeAd: NativeAd ->
                adLoadListener?.onAdFetched(this@GoogleNativeAd, unifiedNativeAd)
            }
            .withAdListener(this)
            .withNativeAdOptions(NativeAdOptions.Builder().setVideoOptions(videoOptions).build())
            .build()
    }
}
