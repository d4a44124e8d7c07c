package com.sollavo.core.ui.ads

/**
 * What happens to an interstitial ad.
 */
interface AdLifecycleCallback {
    fun onAdLoaded()
    fun onAdFailedToLoad(errorCode: Int)
    fun onAdShown()
    fun onAdClosed()
}
