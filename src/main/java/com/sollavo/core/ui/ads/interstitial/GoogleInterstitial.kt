/*
 * Holds at most one loaded AdMob interstitial for a unit and reports its load and show events to
 * the given callback. loadAd fills interstitialAd, and show takes it out before showing it, so
 * each loaded ad is shown at most once. The full-screen callback calls loadAd again after the ad
 * closes or fails to show. isLoading and isShowing stop a second request from starting while one
 * is pending or an ad is on screen.
 */
package com.sollavo.core.ui.ads.interstitial

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.sollavo.core.ui.ads.AdLifecycleCallback
import com.sollavo.core.utils.Logger

/**
 * One AdMob interstitial unit: loads an ad, shows it once, and tells the callback.
 */
class GoogleInterstitial(private val context: Context, private val unitId: String, private val callback: AdLifecycleCallback) {

    private var interstitialAd: InterstitialAd? = null

    var isLoading = false
        private set
    var isShowing = false
        private set
    val isAdLoaded: Boolean
        get() = interstitialAd != null

    fun loadAd() {
        // Returns without a request when a load is pending, an ad is on screen, or an ad is
        // already held.
        if (isLoading || isShowing || interstitialAd != null) return
        // Set before the asynchronous request, so a call made while it runs returns early.
        isLoading = true
        InterstitialAd.load(context, unitId, AdRequest.Builder().build(), object : InterstitialAdLoadCallback() {
            override fun onAdLoaded(ad: InterstitialAd) {
                isLoading = false
                interstitialAd = ad
                callback.onAdLoaded()
            }

            override fun onAdFailedToLoad(error: LoadAdError) {
                isLoading = false
                Logger.logD("GoogleInterstitial: $unitId failed to load: ${error.message}")
                callback.onAdFailedToLoad(error.code)
            }
        })
    }

    /**
     * An ad is shown once; the next one is loaded when it closes.
     */
    fun show(activity: Activity) {
        val ad = interstitialAd ?: return
        // Cleared before showing, so a repeated show call finds nothing and a later loadAd is not
        // blocked by this ad.
        interstitialAd = null
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdShowedFullScreenContent() {
                isShowing = true
                callback.onAdShown()
            }

            override fun onAdDismissedFullScreenContent() {
                isShowing = false
                callback.onAdClosed()
                // By now the ad has been taken out and isShowing is false, so this loadAd starts a
                // new request.
                loadAd()
            }

            override fun onAdFailedToShowFullScreenContent(error: AdError) {
                isShowing = false
                // The callback hears nothing of this failure; only a new load is started.
                loadAd()
            }
        }
        ad.show(activity)
    }

    fun destroy() {
        // With no ad held, the next loadAd requests a fresh one.
        interstitialAd = null
        isLoading = false
    }
}
