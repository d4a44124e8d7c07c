// Stand-in for the Google Mobile Ads SDK class of this name, written for this app with only the
// members the app calls. For a well-formed ad unit id (see internal.StandInAds),
// loadAds(request, n) delivers min(n, 5) plain ads one by one, each in its own main-looper
// callback to the forNativeAd listener; isLoading() is true until the last is delivered (and
// already false during that last callback). For an empty, null or malformed id, or n < 1, the
// AdListener gets one onAdFailedToLoad (ERROR_CODE_INVALID_REQUEST) instead. AdListener.onAdLoaded
// is not called for native ads (see AdListener).
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.internal.StandInAds;
import com.google.android.gms.ads.internal.StandInNativeAd;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

public class AdLoader {
    private static final int MAX_ADS_PER_REQUEST = 5;

    private final String adUnitId;
    private final NativeAd.OnNativeAdLoadedListener nativeAdLoadedListener;
    private final AdListener adListener;
    private int pendingCallbacks;

    private AdLoader(Builder builder) {
        this.adUnitId = builder.adUnitId;
        this.nativeAdLoadedListener = builder.nativeAdLoadedListener;
        this.adListener = builder.adListener;
    }

    /** True while ads are loading; with several ads requested, until all have arrived. */
    public synchronized boolean isLoading() {
        return pendingCallbacks > 0;
    }

    public void loadAd(AdRequest adRequest) {
        loadAds(adRequest, 1);
    }

    public void loadAds(AdRequest adRequest, int maxNumberOfAds) {
        StandInAds.recordLoad(adUnitId);
        if (!StandInAds.isValidUnitId(adUnitId) || maxNumberOfAds < 1) {
            LoadAdError error = StandInAds.isValidUnitId(adUnitId)
                    ? new LoadAdError(AdRequest.ERROR_CODE_INVALID_REQUEST,
                            "The number of ads must be at least 1.", MobileAds.ERROR_DOMAIN)
                    : StandInAds.invalidUnitIdError();
            expect(1);
            StandInAds.post(() -> {
                delivered();
                if (adListener != null) {
                    adListener.onAdFailedToLoad(error);
                }
            });
            return;
        }
        int count = Math.min(maxNumberOfAds, MAX_ADS_PER_REQUEST);
        expect(count);
        for (int i = 0; i < count; i++) {
            StandInAds.post(() -> {
                delivered();
                NativeAd ad = StandInNativeAd.next(adListener);
                if (nativeAdLoadedListener != null) {
                    nativeAdLoadedListener.onNativeAdLoaded(ad);
                }
            });
        }
    }

    private synchronized void expect(int callbacks) {
        pendingCallbacks += callbacks;
    }

    private synchronized void delivered() {
        pendingCallbacks--;
    }

    public static class Builder {
        private final String adUnitId;
        private NativeAd.OnNativeAdLoadedListener nativeAdLoadedListener;
        private AdListener adListener;
        private NativeAdOptions nativeAdOptions;

        public Builder(Context context, String adUnitID) {
            if (context == null) {
                throw new NullPointerException("context cannot be null");
            }
            this.adUnitId = adUnitID;
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener onNativeAdLoadedListener) {
            this.nativeAdLoadedListener = onNativeAdLoadedListener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            this.adListener = listener;
            return this;
        }

        public Builder withNativeAdOptions(NativeAdOptions options) {
            // Kept but never read in this stub; the real loader applies these options to the ads
            // it requests.
            this.nativeAdOptions = options;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
