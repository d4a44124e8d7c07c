// Stand-in for the Google Mobile Ads SDK class of this name, written for this app with only the
// members the app calls: the result of loading a full-screen ad of type AdT.
package com.google.android.gms.ads;

public abstract class AdLoadCallback<AdT> {
    public AdLoadCallback() {
    }

    public void onAdLoaded(AdT ad) {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
