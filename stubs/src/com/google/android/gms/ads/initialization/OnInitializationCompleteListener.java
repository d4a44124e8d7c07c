// Stand-in for the Google Mobile Ads SDK interface of this name, written for this app with only the
// members the app calls: told once MobileAds.initialize has finished.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
