// Stand-in for the Facebook Audience Network SDK interface of this name, written for this app with
// only the members the app calls: an AdListener told also when a native ad's media is downloaded
// (just before onAdLoaded).
package com.facebook.ads;

public interface NativeAdListener extends AdListener {
    void onMediaDownloaded(Ad ad);
}
