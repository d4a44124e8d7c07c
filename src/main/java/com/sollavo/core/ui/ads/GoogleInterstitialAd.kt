/*
 * Wraps up to two GoogleInterstitial ads behind InterstitialAdInterface: one built from the
 * model's interstitialUnitId (the video slot) and one from interstitialNoVideo. setupWithAdsModel
 * creates both slots and starts loading them, and load reloads them. showWithRecycler picks one
 * slot from the playback state and the type. cancelAll destroys both and clears the fields, so the
 * next setup builds fresh instances.
 */
package com.sollavo.core.ui.ads

import android.app.Activity
import android.content.Context
import androidx.recyclerview.widget.RecyclerView
import com.sollavo.core.models.AdsModel
import com.sollavo.core.ui.ads.interstitial.GoogleInterstitial
import com.sollavo.core.utils.Logger

class GoogleInterstitialAd(
    private val context: Context?,
    private var adLoadListener: AdLifecycleCallback
) : InterstitialAdInterface {

    /**
     * Created in initAdWithVideo and kept across setups until cancelAll; stays null when the unit
     * id is empty or context is null.
     */
    private var mAdmobAd: GoogleInterstitial? = null
    private var mAdmobNoVideo: GoogleInterstitial? = null

    private var adsModel: AdsModel? = null
    private var allowVideoAdOnPlay = false

    override fun cancelAll() {
        mAdmobAd?.destroy()
        mAdmobAd = null

        mAdmobNoVideo?.destroy()
        mAdmobNoVideo = null
    }

    override val adType: InterstitialAdInterface.AdType
        get() = InterstitialAdInterface.AdType.GOOGLE

    override fun isAdLoaded(): Boolean {
        Logger.logD("$TAG:  Check Ad loaded")
        // Counts as loaded if either slot has an ad ready.
        return mAdmobAd?.isAdLoaded == true
                || mAdmobNoVideo?.isAdLoaded == true
    }

    override fun isAdLoading(): Boolean {
        Logger.logD("$TAG:  Check Ad is loading")
        // Only one slot is asked: the video ad when it exists, otherwise the no-video ad; with
        // neither, nothing is loading.
        val googleInterstitial = mAdmobAd ?: mAdmobNoVideo ?: return false
        return googleInterstitial.isLoading
    }

    override fun isAdShowing(): Boolean {
        return mAdmobAd?.isShowing == true || mAdmobNoVideo?.isShowing == true
    }

    override fun load() {
        requestAds()
    }

    override fun setupWithAdsModel(adsModel: AdsModel, allowVideoAd: Boolean) {
        this.adsModel = adsModel
        initAdWithVideo()
        initAdWithNoVideo()
        // Read only by showWithRecycler, so storing it after the loads start is harmless.
        allowVideoAdOnPlay = allowVideoAd
    }

    override fun showWithRecycler(isPlaying: Boolean, activity: Activity, recycler: RecyclerView?, type: Int): Boolean {
        var showAd = false
        // Types 0 and 1 only get the video ad while playing is allowed
        val isTypeForPlaying =
            (type == 0 || type == 1)
        // The video slot is used only when nothing is playing and the type is not 0 or 1, or video
        // is allowed. For example, isPlaying=false, type=1 and allowVideoAdOnPlay=false goes to
        // the no-video slot, and isPlaying=true always does.
        if (!isPlaying && (!isTypeForPlaying || (isTypeForPlaying && allowVideoAdOnPlay))) {
            // A missing slot returns false at once; the other slot is not tried.
            val googleAd = mAdmobAd ?: return false
            if (googleAd.isAdLoaded) {
                googleAd.show(activity)
                Logger.logD("$TAG: showInterstitial(). Simple AdMob interstitial ad show")
                showAd = true
            } else {
                Logger.logE("$TAG: showInterstitial(). Simple AdMob interstitial ad failed to load. Nothing to show")
            }
        } else {
            val googleAd = mAdmobNoVideo ?: return false
            if (googleAd.isAdLoaded) {
                googleAd.show(activity)
                Logger.logD("$TAG: showInterstitial(). NoVideo AdMob interstitial ad show")
                showAd = true
            } else {
                Logger.logD("$TAG: showInterstitial(). NoVideo AdMob interstitial ad failed to load. Nothing to show")
            }
        }
        return showAd
    }

    override fun setListener(adLoadListener: AdLifecycleCallback) {
        this.adLoadListener = adLoadListener
    }

    private fun initAdWithVideo() {
        val id = adsModel?.interstitialUnitId
        // A null or empty id leaves the slot neither created nor loaded.
        if (id.isNullOrEmpty()) {
            return
        }
        // An existing instance is reused, so a repeated setup only calls loadAd again.
        if (mAdmobAd == null && context != null) {
            mAdmobAd = GoogleInterstitial(context, id, adLoadListener)
            Logger.logD("$TAG: initAds(). Init AdMob interstitial ad")
        }
        mAdmobAd?.loadAd()
    }

    private fun initAdWithNoVideo() {
        val id = adsModel?.interstitialNoVideo

        if (id.isNullOrEmpty()) {
            return
        }
        if (mAdmobNoVideo == null && context != null) {
            mAdmobNoVideo = GoogleInterstitial(context, id, adLoadListener)
            Logger.logD("$TAG: initAds(). Init AdMob interstitial ad no video")
        }

        mAdmobNoVideo?.loadAd()
    }

    /**
     * Reloads whichever slots exist; before setupWithAdsModel both are null and nothing happens.
     */
    private fun requestAds() {
        mAdmobAd?.loadAd()
        mAdmobNoVideo?.loadAd()
    }

    companion object{
        const val TAG = "GOOGLE_INTERSTITIAL"
    }
}
