// Stand-in for the Facebook Audience Network SDK class of this name, written for this app with only
// the members the app calls; the loading and the ad's texts are in NativeAdBase.
package com.facebook.ads;

import android.content.Context;

public class NativeAd extends NativeAdBase {
    public NativeAd(Context context, String placementId) {
        super(context, placementId);
    }
}
