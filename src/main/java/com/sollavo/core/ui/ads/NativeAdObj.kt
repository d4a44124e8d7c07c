/*
 * Pairs a fetched ad with the provider that renders it and its state.
 */
package com.sollavo.core.ui.ads

import android.view.View

data class NativeAdObj(var adNative: SollavoNativeAd, var ad: Any, var adState: AdInterface.AdState) {
    fun adView(isLarge: Boolean): View {
        return adNative.getViewWithAd(ad, isLarge)
    }
}
