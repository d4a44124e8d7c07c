// Stand-in for the Google Mobile Ads SDK class of this name, written for this app with only the
// members the app calls: the result of InterstitialAd.load.
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.AdLoadCallback;
import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAdLoadCallback extends AdLoadCallback<InterstitialAd> {
    public InterstitialAdLoadCallback() {
    }

    @Override
    public void onAdLoaded(InterstitialAd interstitialAd) {
    }

    @Override
    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
