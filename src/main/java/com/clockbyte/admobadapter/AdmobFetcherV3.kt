/*
 * Keeps one shared loader of native ads that fetches them in batches through a SollavoNativeAd
 * (Google or Facebook, picked from the attached AdsModel) and hands them out by list position or
 * one at a time. attachAdsModel must run first: it fills the lateinit adsModel and builds the
 * loader, and without a loader isAdExists is false, so fetchAd skips. fetchAd checks the allow
 * flag, a 30-second gap and the list's shown state, then locks and asks the loader for a count.
 * The loader calls onAdFetched once per ad; each ad is appended or written over a SHOWN entry, and
 * when the batch count is reached the lock is cleared and listeners get caughtAds. onError
 * switches between the Google and Facebook loaders and retries until three failures have been
 * counted.
 */
package com.clockbyte.admobadapter

import android.content.Context
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import com.sollavo.core.models.AdsModel
import com.sollavo.core.ui.ads.AdInterface
import com.sollavo.core.ui.ads.AdsManager
import com.sollavo.core.ui.ads.FacebookNativeAd
import com.sollavo.core.ui.ads.GoogleNativeAd
import com.sollavo.core.ui.ads.NativeAdObj
import com.sollavo.core.ui.ads.SollavoNativeAd
import com.sollavo.core.utils.Logger
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean

class AdmobFetcherV3 private constructor(context: Context): AdInterface.OnAdLoadListener{
    /**
     * Passed to adView when caught ad views are detached from their parents.
     */
    var isLarge = true
    /**
     * A HashSet, so adding the same listener twice keeps a single entry.
     */
    private val mAdNativeListeners = HashSet<AdmobListener>()
    /**
     * setupAd and both failover paths call mContext.get()!!, so they throw if the context has been
     * collected.
     */
    private val mContext: WeakReference<Context> = WeakReference(context)
    private var ad: SollavoNativeAd? = null
    /**
     * Entries are appended or updated in place but never removed here, and the same list object is
     * passed to listeners.
     */
    private val caughtAds = ArrayList<NativeAdObj>()
    private lateinit var adsModel: AdsModel

    /**
     * Set Ad type to receive AD: Google or Facebook
     */
    private var nativeAdType = AdInterface.AdType.GOOGLE

    /**
     * True while a batch is in flight; fetchAd claims it with getAndSet, and it is cleared when a
     * batch completes or onError runs.
     */
    private val lockFetch = AtomicBoolean()
    /**
     * Counts onError calls since the last completed batch; loadAds only loads while this is below
     * 3.
     */
    private var mFetchFailCount = 0
    private var googleAdFailed = false

    /**
     * Number of onAdFetched callbacks received for the current batch, valid or not; fetchAd resets
     * it.
     */
    private var adsFetchedCount = 0

    /**
     * Size of the current batch; loadAds reuses it on failover, and it starts at 5 before any
     * fetchAd.
     */
    private var adsCount = 5

    private var allowAdRequest = false

    /**
     * Starts at 0, so the first time check always passes; sortList also restamps it.
     */
    private var lastFinishedRequestTime = 0L
    /**
     * The adCount from the latest fetchAd call; updateFetchedAds compares the list size with it
     * and sortList passes it back to fetchAd.
     */
    private var originalAdsToRequest = 0

    companion object {
        private val TAG = AdmobFetcherV3::class.java.simpleName
        private const val MAX_FETCH_ATTEMPT = 5

        private var instance: AdmobFetcherV3? = null
        @JvmStatic
        fun getInstance(context: Context): AdmobFetcherV3 {
            // Only the context from the first call is kept; later calls ignore their argument.
            if (instance == null) {
                instance = AdmobFetcherV3(context)
            }
            return instance!!
        }
    }

    /**
     * Mute mobile ads.
     */
    init {
        // Runs once, when the singleton is first built.
        AdsManager.muteMobileAd(true)
    }

    private fun addNewAd(adNative: SollavoNativeAd, ad: Any) {
        Logger.logD("$TAG: Add new caught ad to the list")
        val obj = NativeAdObj(adNative, ad, AdInterface.AdState.LOADED)
        caughtAds.add(obj)
    }

    /**
     * Returns true when no entry is LOADED, which includes an empty list.
     */
    private fun adsShown(): Boolean {
        Logger.logD("$TAG: Check if any each loaded ad have been shown")
        var result = true
        caughtAds.forEach {
            if (it.adState == AdInterface.AdState.LOADED) {
                result = false
                Logger.logD("$TAG: Found not shown ad")
            }
        }
        return result
    }

    private fun allowRequestByTime(): Boolean {
        // The difference is in milliseconds, so requests open once more than 30000 ms have passed.
        val timePast = System.currentTimeMillis() - lastFinishedRequestTime
        Logger.logD("$TAG: Previous ad was requested ${timePast} seconds ago")
        return timePast > 30000
    }

    /**
     * we allow ad request if allowAdRequest is true and allowRequestByTime is true and adsShown or more ads requested
     * @param adCount - satisfy this condition: isEnoughAdsLoaded(adCount)
     */
    private fun allowedRequest(adCount: Int): Boolean {
        // Example: allowed, 40 s since the last batch, 3 ads held and all LOADED, adCount 5;
        // adsShown is false but 3 < 5, so the request is allowed. With 5 LOADED ads it is refused.
        val result = allowAdRequest && allowRequestByTime() && (adsShown() || !isEnoughAdsLoaded(adCount))
        Logger.logD("$TAG: Check allow ad request: $result")
        return result
    }

    private fun canUseThisAd(adNative: SollavoNativeAd, ad: Any): Boolean {
        return adNative.isAdValid(ad)
    }

    private fun facebookAdFailed() {
        Logger.logD("$TAG: Failed o request Facebook ad. Try to request Google Ad")
        val currentAd = ad
        // Keeps the Google loader if it is already active, else clears the current loader and
        // builds a Google one, then retries with the previous batch size.
        if (currentAd !is GoogleNativeAd) {
            currentAd?.clear()
            ad = GoogleNativeAd(mContext.get()!!, this)
        }
        loadAds()
    }

    private fun getAdInList(): NativeAdObj? {
        caughtAds.forEach {
            if (it.adState == AdInterface.AdState.LOADED) {
                return it
            }
        }
        return null
    }

    /**
     * Example: empty list with adCount 0 gives 5. Three entries, one SHOWN, adCount 5 gives 2 + 1
     * = 3. Six entries, four SHOWN, adCount 5 gives 0 + 4 = 4, and any total above 5 is capped at
     * MAX_FETCH_ATTEMPT.
     */
    private fun getAdsToRequest(adCount: Int = 0): Int {
        var result = adCount
        when {
            caughtAds.size == 0 -> result = if (adCount != 0) adCount else 5
            else -> {
                result = if (caughtAds.size < adCount) adCount - caughtAds.size else 0
                caughtAds.forEach {
                    if(it.adState == AdInterface.AdState.SHOWN) {
                        result++
                    }
                }
                if (result > MAX_FETCH_ATTEMPT) {
                    result = MAX_FETCH_ATTEMPT
                }
            }
        }
        Logger.logD("$TAG: get how many ad to request: $result")
        return result
    }

    private fun googleAdFailed() {
        Logger.logD("$TAG: Failed o request Google ad. try to request Facebook Ad")
        val currentAd = ad
        if (currentAd !is FacebookNativeAd) {
            currentAd?.clear()
            ad = FacebookNativeAd(mContext.get()!!, this, true)
        }
        loadAds()
    }

    private fun isEnoughAdsLoaded(adsCount: Int): Boolean {
        return caughtAds.size >= adsCount
    }

    private fun loadAds() {
        // The loader may have just been replaced by failover, so the model is attached again
        // before loading.
        ad?.attacheAdsModel(adsModel)
        if (mFetchFailCount < 3) {
            lockFetch.set(true)
            ad?.load(adsCount)
        }
    }

    private fun notifyAdFetched(fetchedAds: ArrayList<NativeAdObj>) {
        Logger.logD("$TAG: Notify needed ads count fetched")
        mAdNativeListeners.forEach { it.onAdFetched(fetchedAds) }
    }

    private fun notifyLoadAdFailed(adType: AdInterface.AdType) {
        Logger.logD("$TAG: ad failed to fetch")
        mAdNativeListeners.forEach { it.onLoadAdFailed(adType) }
    }

    /**
     * Invalid ads are logged and not kept, but count towards the batch. The batch completes when
     * the number of ads returned equals adsCount. Completing it unlocks fetching, clears the
     * failure count, stamps the time and passes the live caughtAds list to listeners.
     */
    @Synchronized
    private fun onNativeAdFetched(adNative: SollavoNativeAd, ad: Any) {
        if (canUseThisAd(adNative, ad)) {
            Logger.logD("$TAG: ${adNative.adType} onAdFetched")
            updateFetchedAds(adNative, ad)
        } else {
            Logger.logD("$TAG: Cannot use  ad with type ${adNative.adType}. Some kind of data is missed")
        }

        adsFetchedCount++
        if (adsFetchedCount == adsCount) {
            mFetchFailCount = 0
            Logger.logD("$TAG: The list of caught ads is full. Notify about this")
            lockFetch.set(false)
            lastFinishedRequestTime = System.currentTimeMillis()
            notifyAdFetched(this.caughtAds)
        }
    }

    private fun setAllowAdRequest(value: Boolean) {
        allowAdRequest  =  value
        // Disallowing also detaches every caught ad view from its parent.
        when(allowAdRequest) {
            true -> Logger.logD("$TAG: Allow ad request")
            else -> {
                Logger.logD("$TAG: Disallow ad request")
                clearAdsParent()
            }
        }
    }

    @Synchronized
    private fun setupAd() {
        Logger.logD("$TAG: Setup ad with type: $nativeAdType")
        // Any other ad type falls back to Google.
        ad = when (nativeAdType) {
            AdInterface.AdType.GOOGLE -> GoogleNativeAd(mContext.get()!!, this)
            AdInterface.AdType.FACEBOOK -> FacebookNativeAd(mContext.get()!!, this)
            else -> GoogleNativeAd(mContext.get()!!, this)
        }
    }
    /**
     * Bubble sort that moves SHOWN entries behind the others while keeping the relative order
     * within each group. Example: [SHOWN, LOADED, SHOWN] becomes [LOADED, SHOWN, SHOWN] and
     * restamps the time, so the next request waits another 30 s. If no swap happens, fetchAd is
     * called right away with the last allow flag and originalAdsToRequest.
     */
    private fun sortList() {
        var neetToWait = false
        for (a in 0 until caughtAds.size) {
            for (b in 0 until caughtAds.size - 1 - a) {
                val currentAd = caughtAds[b]
                val nextAd = caughtAds[b+1]
                if (    currentAd.adState == AdInterface.AdState.SHOWN &&
                        nextAd.adState != AdInterface.AdState.SHOWN) {
                    caughtAds[b] = nextAd
                    caughtAds[b+1] = currentAd
                    neetToWait = true
                }
            }
        }
        if (neetToWait) {
            lastFinishedRequestTime = System.currentTimeMillis()
            Logger.logD("$TAG: List sorted successfully")
        } else {
            Logger.logD("$TAG: Nothing to sort in list. Wait for new ad request")
            fetchAd(allowAdRequest, originalAdsToRequest)
        }
    }

    private fun updateAd(adObj: NativeAdObj, adNative: SollavoNativeAd, ad: Any) {
        Logger.logD("$TAG: Update caught ad object with new ad")
        // The entry is reused; its loader is replaced only when the network type differs.
        if (adObj.adNative.adType != adNative.adType) {
            adObj.adNative = adNative
        }
        adObj.adState = AdInterface.AdState.LOADED
        adObj.ad = ad
    }

    private fun updateFetchedAds(adNative: SollavoNativeAd, ad: Any) {
        // Once the list holds originalAdsToRequest entries, a new ad overwrites the first SHOWN
        // entry after detaching its view. Example: target 3, three entries with index 1 SHOWN
        // gives an update at index 1; with none SHOWN the list grows to 4.
        if (caughtAds.size >= originalAdsToRequest) {
            Logger.logD("$TAG: List of ads is filled. Search for shown ads to update")
            var index = -1
            for(obj in caughtAds) {
                if (obj.adState == AdInterface.AdState.SHOWN) {
                    removeViewParent(obj.adView(isLarge))
                    index = caughtAds.indexOf(obj)
                    break
                }
            }
            if (index >= 0) {
                Logger.logD("$TAG: Update already shown ads")
                updateAd(caughtAds[index], adNative, ad)
            } else {
                Logger.logD("$TAG: Cannot update any ad. And ad cannot be skipped. Add ad to the list.")
                addNewAd(adNative, ad)
            }
        } else {
            addNewAd(adNative, ad)
        }
    }

    @Synchronized
    fun addListener(listener: AdmobListener) {
        Logger.logD("$TAG: add ad listener: $listener")
        mAdNativeListeners.add(listener)
        Logger.logD("$TAG: Listeners Count: ${mAdNativeListeners.size}")
    }

    fun adsSize(): Int = caughtAds.size

    /**
     * attach Ads Model
     * @param adsModel - needed for fetching
     */
    fun attachAdsModel(adsModel: AdsModel) {
        Logger.logD("$TAG: attach Ads model")
        this.adsModel = adsModel
        // Matches the network string exactly; anything else, including null, selects Google, and
        // every call builds a new loader through setupAd.
        nativeAdType = when {
            TextUtils.equals("adMob", adsModel.adNetwork) -> AdInterface.AdType.GOOGLE
            TextUtils.equals("facebook", adsModel.adNetwork) -> AdInterface.AdType.FACEBOOK
            else ->AdInterface.AdType.GOOGLE
        }
        setupAd()
        ad?.attacheAdsModel(this.adsModel)
    }

    fun clearAdsParent() {
        if (caughtAds.size > 0) {
            // removeViewParent empties the whole parent, not only the ad view.
            caughtAds.forEach {
                Logger.logD("$TAG: Ad view with type: ${it.adNative.adType} has a parent. Remove it")
                removeViewParent(it.adView(isLarge))
            }
        }
    }

    /**
     * request to Load ad => by lock fetch you must be notified when ad is ready to load
     *@param allowAdRequest - check allow ad request or not
     *@param adCount - How many ad must be fetched
     */
    @Synchronized
    fun fetchAd(allowAdRequest: Boolean, adCount: Int = 0) {
        // Both the flag and originalAdsToRequest are stored before the checks, so later sortList
        // and updateFetchedAds calls see them even when this request is refused.
        setAllowAdRequest(allowAdRequest)
        originalAdsToRequest = adCount
        if (allowedRequest(adCount)) {
            // getAndSet both tests the lock and claims it, so a second call during a batch falls
            // through to the skip branch.
            if (isAdExists() && !lockFetch.getAndSet(true)) {
                this.adsCount = getAdsToRequest(adCount)
                adsFetchedCount = 0
                if (adsCount > 0) {
                    Logger.logD("$TAG: Load $adsCount ads")
                    ad?.load(adsCount)
                } else {
                    Logger.logD("$TAG: No need to request the ads. We have enough ads to show")
                }
            } else {
                Logger.logD("$TAG: Ad doesn't exists OR already loading. Skip ad request")
            }
        } else {
            Logger.logD("$TAG: Load ads not allowed or too early to request ads")
        }
    }

    /**
     * get ad from position in list
     * @param position - ad position in list
     */
    fun getFetchedAd(allowAdRequest: Boolean, position: Int): NativeAdObj? {
        setAllowAdRequest(allowAdRequest)
        var result:NativeAdObj? = null
        Logger.logD("$TAG: get caught ad")
        when {
            caughtAds.size > 0 && position < caughtAds.size -> {
                Logger.logD("$TAG: Successfully get ad at position $position")
                result = caughtAds[position]
            }
            caughtAds.size in 1..position -> {
                // Example: with 3 ads and position 7, the entry at index 7 % 3 = 1 is returned.
                val totalPosition = position % caughtAds.size
                Logger.logD("$TAG: Position $position exceeds ads list size. Get ad at position $totalPosition")
                result = caughtAds[totalPosition]
            }
            else -> {
                Logger.logD("$TAG: CANNOT get ad at position $position")
            }
        }
        if (allowRequestByTime()) {
            Logger.logD("$TAG: It's time to request new portion of ads, but not all of them were shown. Sort list")
            sortList()
        }
        return result
    }

    /**
     * If Ad initialised and ad is not null and exists return true
     */
    fun isAdExists(): Boolean {
        Logger.logD("$TAG: Check if ad exists")
        // True only when AdsManager reports initialisation and the current loader reports an ad.
        return AdsManager.isAdInitialised.get() && ad != null && ad!!.adExists()
    }

    override fun onAdClicked() {
        Logger.logD("$TAG: on ad Clicked")
    }

    override fun onAdClosed() {
        Logger.logD("$TAG: on ad Closed")
    }

    override fun onAdDisplayed() {
        Logger.logD("$TAG: on ad Displayed")
    }

    override fun onAdFetched(loader: AdInterface, ad: Any?) {
        Logger.logD("$TAG: on ad Fetched")
        // Null ads and loaders that are not SollavoNativeAd are ignored, so they do not count
        // toward the batch.
        if (ad != null && loader is SollavoNativeAd) {
            onNativeAdFetched(loader, ad)
        }
    }

    override fun onAdImpression() {
        Logger.logD("$TAG: on ad Impression")
    }

    override fun onAdLoaded() {
        Logger.logD("$TAG: on ad Loaded")
    }

    override fun onError(adType: AdInterface.AdType, errorCode: Int, errMessage: String?) {
        // Listeners receive the current loader's type rather than the adType argument. After
        // unlocking and counting the failure, a Google failure switches to Facebook and a Facebook
        // failure to Google. Example: failure counts 1 and 2 still reload, but after the third,
        // loadAds does nothing until a batch completes.
        Logger.logD("$TAG: Failed o request an ad with typ: $adType")
        notifyLoadAdFailed(ad!!.adType)
        lockFetch.set(false)
        mFetchFailCount++

        when(adType){
            AdInterface.AdType.GOOGLE -> googleAdFailed()
            AdInterface.AdType.FACEBOOK -> facebookAdFailed()
            else -> Unit
        }
    }

    @Synchronized
    fun removeListener(listener: AdmobListener) {
        Logger.logD("$TAG: remove ad listener: $listener")
        mAdNativeListeners.remove(listener)
        Logger.logD("$TAG: Listeners Count: ${mAdNativeListeners.size}")
    }

    /**
     * remove Ad Parent
     */
    fun removeViewParent(view: View) {
        // removeAllViews clears every child of the parent, not just this view.
        val parent = view.parent
        if (parent != null && parent is ViewGroup) {
            parent.removeAllViews()
            Logger.logD("$TAG: Remove adView parent ")
        }
    }

    /**
     * onAdFetched receives the live caughtAds list, not a copy.
     */
    interface AdmobListener {
        fun onAdFetched(fetchedAds: ArrayList<NativeAdObj>)

        fun onLoadAdFailed(adType: AdInterface.AdType)
    }

    /**
     * Single mode returns the first LOADED entry without changing its state. When none is LOADED,
     * it falls back to the cases below.
     */
    fun getFetchedAd(allowAdRequest: Boolean): NativeAdObj? {
        Logger.logD("$TAG: get caught ad for single mode")
        var nativeAdObj = getAdInList()
        if (nativeAdObj == null) {
            Logger.logD("$TAG: All ads were shown. Request new portion of ads")
            if (caughtAds.size > 0) {
                nativeAdObj = caughtAds[0]
                // Reuse the first ad and request as many ads as the list already holds
                fetchAd(allowAdRequest, caughtAds.size)
            } else {
                // Ad list is empty try request one ad and wait for response
                fetchAd(allowAdRequest, 1)
            }
        }
        return nativeAdObj
    }
}
