package com.sollavo.core.ui.ads

/**
 * A native ad loader, of either network, and what it tells its listener.
 */
interface AdInterface {

    enum class AdType {
        GOOGLE, FACEBOOK
    }

    enum class AdState {
        LOADED, SHOWN
    }

    interface OnAdLoadListener {
        fun onAdClicked()
        fun onAdClosed()
        fun onAdDisplayed()
        /**
         * ad is the network's own object, untyped; loader tells which network's methods can read
         * it.
         */
        fun onAdFetched(loader: AdInterface, ad: Any?)
        fun onAdImpression()
        fun onAdLoaded()
        /**
         * adType names the network that failed, since one listener may serve both.
         */
        fun onError(adType: AdType, errorCode: Int, errMessage: String?)
    }
}
