// Stand-in only, not part of the Google Mobile Ads SDK: the loaded interstitial handed to
// InterstitialAdLoadCallback.onAdLoaded. show records it as showing (see StandInAds) and later
// calls onAdShowedFullScreenContent then onAdImpression; it stays up until
// InterstitialAd.dismissShowing(). A second show fails with code 1, as in the real SDK.
package com.google.android.gms.ads.internal;

import android.app.Activity;

import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;

final class StandInInterstitialAd extends InterstitialAd {
    private final String adUnitId;
    private volatile FullScreenContentCallback fullScreenContentCallback;
    private boolean shown;

    StandInInterstitialAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    @Override
    public String getAdUnitId() {
        return adUnitId;
    }

    @Override
    public FullScreenContentCallback getFullScreenContentCallback() {
        return fullScreenContentCallback;
    }

    @Override
    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.fullScreenContentCallback = callback;
    }

    @Override
    public void show(Activity activity) {
        boolean again;
        synchronized (this) {
            again = shown;
            shown = true;
        }
        if (again) {
            StandInAds.post(() -> {
                FullScreenContentCallback callback = fullScreenContentCallback;
                if (callback != null) {
                    callback.onAdFailedToShowFullScreenContent(StandInAds.alreadyShownError());
                }
            });
            return;
        }
        StandInAds.showing(this);
        StandInAds.post(() -> {
            FullScreenContentCallback callback = fullScreenContentCallback;
            if (callback != null) {
                callback.onAdShowedFullScreenContent();
                callback.onAdImpression();
            }
        });
    }
}
