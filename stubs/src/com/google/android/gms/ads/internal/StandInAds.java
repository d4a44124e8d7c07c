// Stand-in only, not part of the Google Mobile Ads SDK: the machinery behind the stand-in loaders,
// written for this app's tests. There is no ad server: a request for a well-formed ad unit id
// (letters, digits and . _ ~ / : - only, e.g. "native-unit" or "ca-app-pub-1/2") is filled with
// plain ads ("Sollavo ad 1", "Sollavo ad 2", ... numbered across all requests); a request for an
// empty or null id, or one like "broken-unit!", fails with ERROR_CODE_INVALID_REQUEST
// "Invalid ad unit ID.". Every callback is posted to the main looper (idle it to let them
// happen). The app uses the SDK classes, not this one; tests use the stand-in-only helpers on
// MobileAds and InterstitialAd.
package com.google.android.gms.ads.internal;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

public final class StandInAds {
    private static final List<String> loadedUnitIds = new ArrayList<>();
    private static final Deque<StandInInterstitialAd> showing = new ArrayDeque<>();
    private static int adsServed;
    private static String lastShownUnitId;

    private StandInAds() {
    }

    /** Runs the callback later on the main thread, as the real SDK delivers its callbacks. */
    public static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }

    /** Notes one load request (one per loadAd/loadAds/InterstitialAd.load call, failed or not). */
    public static synchronized void recordLoad(String adUnitId) {
        loadedUnitIds.add(adUnitId);
    }

    public static synchronized List<String> loadedUnitIds() {
        return new ArrayList<>(loadedUnitIds);
    }

    /** The number of the next served ad, counted from 1 across all requests. */
    public static synchronized int nextAdNumber() {
        return ++adsServed;
    }

    public static boolean isValidUnitId(String adUnitId) {
        return adUnitId != null && adUnitId.matches("[A-Za-z0-9._~/:-]+");
    }

    public static LoadAdError invalidUnitIdError() {
        return new LoadAdError(AdRequest.ERROR_CODE_INVALID_REQUEST, "Invalid ad unit ID.",
                MobileAds.ERROR_DOMAIN);
    }

    /** InterstitialAd.load: later, onAdLoaded with a new ad, or onAdFailedToLoad. */
    public static void loadInterstitial(String adUnitId, InterstitialAdLoadCallback loadCallback) {
        recordLoad(adUnitId);
        if (!isValidUnitId(adUnitId)) {
            post(() -> loadCallback.onAdFailedToLoad(invalidUnitIdError()));
            return;
        }
        post(() -> loadCallback.onAdLoaded(new StandInInterstitialAd(adUnitId)));
    }

    static synchronized void showing(StandInInterstitialAd ad) {
        showing.push(ad);
        lastShownUnitId = ad.getAdUnitId();
    }

    /** The user closes the topmost showing interstitial; false if none is showing. */
    public static boolean dismissShowing() {
        StandInInterstitialAd ad;
        synchronized (StandInAds.class) {
            ad = showing.poll();
        }
        if (ad == null) {
            return false;
        }
        post(() -> {
            FullScreenContentCallback callback = ad.getFullScreenContentCallback();
            if (callback != null) {
                callback.onAdDismissedFullScreenContent();
            }
        });
        return true;
    }

    /** The user taps the topmost showing interstitial; false if none is showing. */
    public static boolean clickShowing() {
        StandInInterstitialAd ad;
        synchronized (StandInAds.class) {
            ad = showing.peek();
        }
        if (ad == null) {
            return false;
        }
        post(() -> {
            FullScreenContentCallback callback = ad.getFullScreenContentCallback();
            if (callback != null) {
                callback.onAdClicked();
            }
        });
        return true;
    }

    public static synchronized String showingUnitId() {
        StandInInterstitialAd ad = showing.peek();
        return ad == null ? null : ad.getAdUnitId();
    }

    public static synchronized String lastShownUnitId() {
        return lastShownUnitId;
    }

    /** Forgets the load requests, the ad numbering and the showing interstitials. */
    public static synchronized void reset() {
        loadedUnitIds.clear();
        showing.clear();
        adsServed = 0;
        lastShownUnitId = null;
    }

    static AdError alreadyShownError() {
        return new AdError(1, "The ad has already been shown.", MobileAds.ERROR_DOMAIN);
    }
}
