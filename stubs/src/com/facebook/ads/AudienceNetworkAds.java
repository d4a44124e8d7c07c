// Stand-in for the Facebook Audience Network SDK class of this name, written for this app with only
// the members the app calls, plus stand-in-only helpers for tests (marked below). initialize
// takes effect at once (the real SDK finishes in the background); like the real SDK, ads load
// whether or not it was called.
package com.facebook.ads;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AudienceNetworkAds {
    private static final List<String> loadedPlacementIds = new ArrayList<>();
    private static volatile boolean initialized;
    private static int adsServed;

    private AudienceNetworkAds() {
    }

    public static void initialize(Context context) {
        initialized = true;
    }

    public static boolean isInitialized(Context context) {
        return initialized;
    }

    /**
     * Stand-in only: the placement id of every NativeAd load so far, in order (also those that
     * failed).
     */
    public static synchronized List<String> loadedPlacementIds() {
        return new ArrayList<>(loadedPlacementIds);
    }

    /** Stand-in only: how many loads named this placement id. */
    public static synchronized int loadCount(String placementId) {
        return Collections.frequency(loadedPlacementIds, placementId);
    }

    /** Stand-in only: not initialized, no loads, ads numbered from 1 again. */
    public static synchronized void resetForTests() {
        initialized = false;
        loadedPlacementIds.clear();
        adsServed = 0;
    }

    static synchronized void recordLoad(String placementId) {
        loadedPlacementIds.add(placementId);
    }

    static synchronized int nextAdNumber() {
        return ++adsServed;
    }
}
