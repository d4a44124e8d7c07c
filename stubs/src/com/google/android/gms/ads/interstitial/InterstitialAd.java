// Stand-in for the Google Mobile Ads SDK class of this name, written for this app with only the
// members the app calls, plus stand-in-only helpers for tests (marked below). load later calls
// onAdLoaded with an ad for a well-formed ad unit id (see internal.StandInAds), else
// onAdFailedToLoad (code 1). show(activity) later calls onAdShowedFullScreenContent then
// onAdImpression, and the ad stays up until a test calls dismissShowing(); a second show of the
// same ad calls onAdFailedToShowFullScreenContent (code 1). All callbacks are posted to the main
// looper (idle it).
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.internal.StandInAds;

public abstract class InterstitialAd {
    public InterstitialAd() {
    }

    /**
     * The context and request are ignored in this stub; the real load sends the request to the ad
     * server.
     */
    public static void load(Context context, String adUnitId, AdRequest adRequest,
                            InterstitialAdLoadCallback loadCallback) {
        StandInAds.loadInterstitial(adUnitId, loadCallback);
    }

    public abstract String getAdUnitId();

    public abstract FullScreenContentCallback getFullScreenContentCallback();

    public abstract void setFullScreenContentCallback(FullScreenContentCallback callback);

    public abstract void show(Activity activity);

    /**
     * Stand-in only: the user closes the interstitial shown last and still up, which later gets
     * onAdDismissedFullScreenContent. Returns false if no interstitial is showing.
     */
    public static boolean dismissShowing() {
        return StandInAds.dismissShowing();
    }

    /**
     * Stand-in only: the user taps the interstitial shown last and still up, which later gets
     * onAdClicked. Returns false if no interstitial is showing.
     */
    public static boolean clickShowing() {
        return StandInAds.clickShowing();
    }

    /** Stand-in only: the ad unit id of the interstitial showing on top, or null. */
    public static String showingUnitId() {
        return StandInAds.showingUnitId();
    }

    /** Stand-in only: the unit id of the last interstitial shown (also after it closed), or null. */
    public static String lastShownUnitId() {
        return StandInAds.lastShownUnitId();
    }
}
