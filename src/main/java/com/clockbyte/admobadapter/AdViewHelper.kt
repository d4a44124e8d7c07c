/*
 * Fills a NativeAdView's headline, body and icon views from a NativeAd and registers those views
 * with the ad view before attaching the ad to it.
 */
package com.clockbyte.admobadapter

import android.widget.ImageView
import android.widget.TextView
import com.bralevio.v2.rc.R
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView

/**
 * Binds a native ad's headline, body and icon into the native ad layout.
 */
object AdViewHelper {

    @JvmStatic
    fun bindUnifiedView(view: NativeAdView, ad: NativeAd, isLarge: Boolean): NativeAdView {
        val headline = view.findViewById<TextView>(R.id.ad_headline)
        val body = view.findViewById<TextView>(R.id.ad_body)
        val icon = view.findViewById<ImageView>(R.id.ad_icon)
        headline.text = ad.headline
        body.text = ad.body
        // With no icon or no drawable, the icon view keeps whatever image it already had.
        ad.icon?.drawable?.let { icon.setImageDrawable(it) }
        view.headlineView = headline
        view.bodyView = body
        view.iconView = icon
        // Comes after the asset views are registered, so they are set when the ad is attached.
        view.setNativeAd(ad)
        return view
    }
}
