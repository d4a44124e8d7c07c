// Stand-in for the Google Mobile Ads SDK interface of this name, written for this app with only the
// members the app calls: the state of each ad network adapter after MobileAds.initialize. The
// stand-in has one adapter, the SDK itself, and it is always READY.
package com.google.android.gms.ads.initialization;

import java.util.Map;

public interface InitializationStatus {
    Map<String, AdapterStatus> getAdapterStatusMap();
}
