/*
 * Loads native ads from either Google AdMob or Facebook Audience Network, picked from an AdsModel,
 * and passes each usable ad to the registered listeners. attachAdsModel must run first: it stores
 * the network choice and unit ids and builds the Google loader. prefetchAd registers a listener
 * and calls fetchAd, which lets only one request run at a time through lockFetch. Success
 * callbacks reset mFetchFailCount and release the lock. Failure callbacks release the lock, raise
 * the shared mFetchFailCount and notify listeners. They then fall back to the other network or
 * retry later, stopping once the count reaches MAX_FETCH_ATTEMPT * 2.
 */
package com.clockbyte.admobadapter

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.NativeAd
import com.facebook.ads.NativeAdBase
import com.facebook.ads.NativeAdListener
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.sollavo.core.models.AdsModel
import com.sollavo.core.ui.ads.AdsManager
import com.sollavo.core.utils.Logger
import java.util.concurrent.atomic.AtomicBoolean

class AdmobFetcherV2(private val mContext: Context) {

    private val TAG = AdmobFetcherV2::class.java.simpleName
    var testDeviceId: String? = null
    /**
     * A HashSet stores a listener that is added twice only once, so it gets each callback once.
     */
    private val mAdNativeListeners = HashSet<AdmobListener>()
    private var adLoader: AdLoader? = null

    private var admobReleaseUnitId: String? = null
    private var facebookAdLoader: NativeAd? = null
    /**
     * Both networks share this failure count. It is reset to 0 on any successful load and compared
     * against MAX_FETCH_ATTEMPT * 2, which is 6.
     */
    private var mFetchFailCount = 0
    private var isGoogleAd = false
    /**
     * This is assigned in registerFacebookAd. loadFacebookAd always calls that first when no
     * Facebook loader exists, so the config is set before it is read.
     */
    private lateinit var loadAdConfig: NativeAdBase.NativeLoadAdConfig
    /**
     * Runs loadFacebookAd on the main thread when a message with what == 1 arrives; fetchAd sends
     * one when it is called off the main thread.
     */
    private val facebookHandler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (msg.what == 1) {
                loadFacebookAd()
            }
        }
    }

    /**
     * This is true while a request is in flight. fetchAd sets it, and the success and failure
     * callbacks clear it so the next fetch can go ahead.
     */
    var lockFetch: AtomicBoolean = AtomicBoolean()
    /**
     * Set on a Google failure and cleared when a Google ad loads. It decides which Facebook unit
     * id is used and whether a Facebook error falls back to Google.
     */
    private var googleAdFailed: Boolean = false
    private var facebookDefaultAd: String? = null

    init {
        AdsManager.muteMobileAd(true)
    }


    /**
     * Reports failure for both networks, first with isGoogle true and then false.
     */
    private fun adFailed() {
        notifyLoadAdFailed(true)
        notifyLoadAdFailed(false)
    }

    /**
     * Accepts only a Facebook NativeAd whose headline and body are both non-empty;
     * TextUtils.isEmpty also treats null as empty.
     */
    private fun canUseThisFacebookAd(adNative: Ad): Boolean {
        if (adNative is NativeAd) {
            val headline: String? = adNative.adHeadline
            val body: String? = adNative.adBodyText
            return !TextUtils.isEmpty(headline) && !TextUtils.isEmpty(body)
        }
        return false
    }

    private fun canUseThisGoogleAd(adNative: com.google.android.gms.ads.nativead.NativeAd?): Boolean {
        if (adNative != null) {
            val headline: String? = adNative.headline
            val body: String? = adNative.body
            return !TextUtils.isEmpty(headline) && !TextUtils.isEmpty(body)
        }
        return false
    }

    @Synchronized
    private fun fetchAd() {
        // Without an initialised SDK and a unit id, listeners get both failure callbacks and no
        // request is sent.
        if (isAdExists()) {
            Logger.logD("$TAG: Fetching Ad now")
            // getAndSet returns the previous value, so a true result means a request is already
            // running; this call then returns without notifying anyone.
            if (lockFetch.getAndSet(true)) {
                return
            }
            if (isGoogleAd) {
                loadSingleGoogleAd()
            } else {
                // Facebook ads have to be loaded on the main thread
                if (Looper.getMainLooper().getThread() === Thread.currentThread()) {
                    loadFacebookAd()
                } else {
                    facebookHandler.obtainMessage(1).sendToTarget()
                }
            }
        } else {
            adFailed()
            Logger.logD("$TAG: Ad doesn't exists. Skip ad request")
        }
    }

    @Synchronized
    private fun getAdRequest(): AdRequest {
        return AdRequest.Builder().build()
    }

    /**
     * Example: when a Facebook id is set, the first Google failure makes the count 1, which is
     * below 6, so Facebook is tried next. With no Facebook id, both failures are reported and
     * fetchAd is retried after 5000 ms.
     */
    private fun googleAdFailed() {
        lockFetch.set(false)
        this.mFetchFailCount++
        if (!TextUtils.isEmpty(facebookDefaultAd)) {
            googleAdFailed = true
            notifyLoadAdFailed(true)
            if (mFetchFailCount < MAX_FETCH_ATTEMPT * 2) {
                loadFacebookAd()
            }
        } else {
            googleAdFailed = true
            adFailed()
            prefetchAdWithDelay(5000L)
        }
    }


    private fun loadFacebookAd() {
        // A new loader and config are built when none exists or the current one has already loaded
        // or been invalidated; otherwise the existing pair is reused.
        if (facebookAdLoader == null || facebookAdLoader!!.isAdLoaded() || facebookAdLoader!!.isAdInvalidated()) {
            registerFacebookAd()
            Logger.logD("$TAG: Init facebook Ad")
        }
        Logger.logD("$TAG: Load facebook Ad")
        try {
            facebookAdLoader!!.loadAd(this.loadAdConfig)
        } catch (exp: Exception) {
            Logger.logE("$TAG: Cannot load the facebook Ad", exp)
        }
    }

    private fun loadSingleGoogleAd() {
        if (isGoogleAd) {
            Logger.logD("$TAG: Load Single google ad")
            // If attachAdsModel did not build the loader, it is built here; it stays null when
            // isGoogleAd is false.
            if (adLoader == null) {
                setupGoogleAds()
            }
            if (adLoader != null) {
                adLoader!!.loadAd(getAdRequest())
            }
        }
    }

    private fun notifyFacebookAdFetched(ad: Ad) {
        // When no listener is registered, nothing can take the ad, so it is destroyed at once.
        if (mAdNativeListeners.size == 0) {
            ad.destroy()
            return
        }
        for (mAdNativeListener in mAdNativeListeners) {
            mAdNativeListener.onFacebookAdFetched(ad)
        }
    }

    private fun notifyGoogleAdFetched(ad: com.google.android.gms.ads.nativead.NativeAd) {
        if (mAdNativeListeners.size == 0) {
            ad.destroy()
            return
        }
        for (mAdNativeListener in mAdNativeListeners) {
            mAdNativeListener.onGoogleAdFetched(ad)
        }
    }

    private fun notifyLoadAdFailed(isGoogle: Boolean) {
        for (mAdNativeListener in mAdNativeListeners) {
            mAdNativeListener.onLoadAdFailed(isGoogle)
        }
    }

    @Synchronized
    private fun onFacebookAdFetched(adNative: Ad) {
        // An ad without a headline or body is dropped here: listeners are not told and the lock is
        // not cleared on this path.
        if (canUseThisFacebookAd(adNative)) {
            Logger.logD("$TAG: Facebook onAdFetched")
            lockFetch.set(false)
            notifyFacebookAdFetched(adNative)
        }
    }


    @Synchronized
    private fun onGoogleAdFetched(adNative: com.google.android.gms.ads.nativead.NativeAd) {
        if (canUseThisGoogleAd(adNative)) {
            Logger.logD("$TAG: Google onAdFetched")
            lockFetch.set(false)
            notifyGoogleAdFetched(adNative)
        }
    }

    private fun prefetchAdWithDelay(delay: Long) {
        // Example: a count of 5 schedules another fetchAd on the main looper after the delay,
        // while a count of 6 only logs.
        if (this.mFetchFailCount < MAX_FETCH_ATTEMPT * 2) {
            Logger.logD("$TAG: fetch ad from prefetchAds() with delay of $delay milliseconds")
            Handler(Looper.getMainLooper()).postDelayed(Runnable { this@AdmobFetcherV2.fetchAd() }, delay)
        } else {
            Logger.logD("$TAG: Reached the limit of ad load fails. Do nothing")
        }
    }

    @Synchronized
    private fun registerFacebookAd() {
        // After a Google failure the Facebook id from the model is used. Otherwise
        // admobReleaseUnitId is used, and a fixed placement string replaces it when it is empty.
        val unitIdValue: String? =
            if (googleAdFailed) {
                this.facebookDefaultAd
            } else {
                if (TextUtils.isEmpty(admobReleaseUnitId)) {
                    "YOUR_FACEBOOK_PLACEMENT_ID"
                } else {
                    admobReleaseUnitId
                }
            }
        facebookAdLoader = NativeAd(this.mContext, unitIdValue)
        val nativeAdListener = object : NativeAdListener {
            override fun onAdClicked(ad: Ad) {
                Logger.logD("$TAG: Facebook onAdClicked")
            }

            override fun onAdLoaded(ad: Ad) {
                Logger.logD("$TAG: Facebook onAdLoaded")
                // A success resets the count, so later failures again get the full six attempts.
                mFetchFailCount = 0
                onFacebookAdFetched(ad)
            }

            override fun onError(
                ad: Ad,
                adError: AdError
            ) {
                Logger.logD("$TAG: Facebook onAdFailedToLoad " + adError.errorMessage)
                lockFetch.set(false)
                mFetchFailCount++
                notifyLoadAdFailed(false)
                // Falls back to Google only when the model chose Google, Google has already
                // failed, and fewer than six failures have been counted.
                if (mFetchFailCount < MAX_FETCH_ATTEMPT * 2 && isGoogleAd && googleAdFailed) {
                    loadSingleGoogleAd()
                }
            }

            override fun onLoggingImpression(ad: Ad) {
                Logger.logD("$TAG: Facebook onLoggingImpression")
            }

            override fun onMediaDownloaded(ad: Ad) {
                Logger.logD("$TAG: Facebook onMediaDownloaded")
            }
        }
        // The built config carries the listener above, and loadFacebookAd passes it to every
        // loadAd call.
        loadAdConfig = facebookAdLoader!!.buildLoadAdConfig()
            .withAdListener(nativeAdListener)
            .build()
    }

    @Synchronized
    private fun setupGoogleAds() {
        if (isGoogleAd) {
            // TextUtils.isEmpty is true for null, so a null id becomes an empty string and the !!
            // below cannot throw.
            val unitIdValue: String? =
                if (TextUtils.isEmpty(admobReleaseUnitId)) {
                    ""
                } else {
                    admobReleaseUnitId
                }
            val videoOptions = VideoOptions.Builder()
                .setStartMuted(true)
                .build()
            adLoader = AdLoader.Builder(
                this.mContext,
                unitIdValue!!
            ).forNativeAd { nativeAd ->
                googleAdFailed = false
                mFetchFailCount = 0
                onGoogleAdFetched(nativeAd)
            }.withAdListener(object : AdListener() {
                override fun onAdFailedToLoad(p0: LoadAdError) {
                    super.onAdFailedToLoad(p0)
                    Logger.logD(TAG + ": Google onAdFailedToLoad " + p0.code)
                    googleAdFailed()
                }
            })
                .withNativeAdOptions(
                    NativeAdOptions.Builder().setVideoOptions(videoOptions).build()
                )
                .build()
        }
    }

    @Synchronized
    fun addListener(listener: AdmobFetcherV2.AdmobListener) {
        mAdNativeListeners.add(listener)
    }

    fun attachAdsModel(adsModel: AdsModel) {
        // This is true only when adNetwork exactly equals "adMob", case included; TextUtils.equals
        // returns false for null without throwing.
        this.isGoogleAd = TextUtils.equals("adMob", adsModel.adNetwork)
        this.admobReleaseUnitId = adsModel.advancedNativeAd
        this.facebookDefaultAd = adsModel.facebookNativeAd
        // This builds the Google loader now when the network is Google and does nothing otherwise.
        setupGoogleAds()
    }

    /**
     * Returns true only if AdsManager is initialised and at least one of the two unit ids is
     * non-empty.
     */
    fun isAdExists(): Boolean {
        if (AdsManager.isAdInitialised.get()) {
            if (admobReleaseUnitId != null && !admobReleaseUnitId!!.isEmpty()) {
                return true
            } else {
                return facebookDefaultAd != null && !facebookDefaultAd!!.isEmpty()
            }
        }
        return false
    }

    @Synchronized
    fun prefetchAd(listener: AdmobListener) {
        Logger.logD("$TAG: fetch ad from prefetchAds() method")
        addListener(listener)
        fetchAd()
    }

    @Synchronized
    fun removeListener(listener: AdmobFetcherV2.AdmobListener) {
        mAdNativeListeners.remove(listener)
    }

    @Deprecated("")
    fun setGoogleAd(googleAd: Boolean) {
        isGoogleAd = googleAd
    }

    /**
     * The isGoogle argument of onLoadAdFailed tells which network failed.
     */
    interface AdmobListener {
        fun onGoogleAdFetched(ad: com.google.android.gms.ads.nativead.NativeAd?)
        fun onFacebookAdFetched(ad: Ad?)
        fun onLoadAdFailed(isGoogle: Boolean)
    }

    companion object {
        private const val MAX_FETCH_ATTEMPT = 3
    }
}
