// Stand-in for the Google Mobile Ads SDK class of this name, written for this app with only the
// members the app calls. Every callback does nothing unless overridden. For a native ad loader the
// stand-in calls onAdFailedToLoad, onAdImpression and onAdClicked (see AdLoader and NativeAdView)
// but not onAdLoaded: the native ads themselves arrive through NativeAd.OnNativeAdLoadedListener,
// and the real AdLoader.loadAds documents only that listener and onAdFailedToLoad as its answers.
package com.google.android.gms.ads;

public abstract class AdListener {
    public AdListener() {
    }

    public void onAdClicked() {
    }

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }

    public void onAdImpression() {
    }

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }
}
