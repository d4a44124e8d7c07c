// Stand-in for the Facebook Audience Network SDK interface of this name, written for this app with
// only the members the app calls. The stand-in calls onAdLoaded and onError; it never shows an
// ad, so onAdClicked and onLoggingImpression are not called.
package com.facebook.ads;

public interface AdListener {
    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    void onLoggingImpression(Ad ad);
}
