// Stand-in for the Google Mobile Ads SDK class of this name, written for this app with only the
// members the app calls, plus stand-in-only helpers for tests (marked below). initialize finishes
// on the main looper (idle it): only then is getInitializationStatus non-null and the listener
// called. Like the real SDK, ads load whether or not initialize was called.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.internal.StandInAds;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class MobileAds {
    public static final String ERROR_DOMAIN = "com.google.android.gms.ads";

    private static final InitializationStatus READY = () -> Collections.singletonMap(
            MobileAds.class.getName(), new AdapterStatus() {
                @Override
                public State getInitializationState() {
                    return State.READY;
                }

                @Override
                public String getDescription() {
                    return "Stand-in SDK ready";
                }

                @Override
                public int getLatency() {
                    // Fixed at 0 in this stub; the real status reports each adapter's start-up
                    // latency in milliseconds.
                    return 0;
                }
            });

    private static volatile InitializationStatus initializationStatus;
    private static volatile boolean appMuted;
    private static volatile float appVolume = 1f;

    private MobileAds() {
    }

    public static void initialize(Context context) {
        initialize(context, null);
    }

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        StandInAds.post(() -> {
            initializationStatus = READY;
            if (listener != null) {
                listener.onInitializationComplete(READY);
            }
        });
    }

    /** Null until initialize has finished. */
    public static InitializationStatus getInitializationStatus() {
        return initializationStatus;
    }

    public static void setAppMuted(boolean muted) {
        appMuted = muted;
    }

    /** From 0 (silent) to 1 (full media volume); other values are ignored. */
    public static void setAppVolume(float volume) {
        if (volume >= 0f && volume <= 1f) {
            appVolume = volume;
        }
    }

    /** Stand-in only: the last setAppMuted value (false at first). */
    public static boolean isAppMuted() {
        return appMuted;
    }

    /** Stand-in only: the last valid setAppVolume value (1 at first). */
    public static float getAppVolume() {
        return appVolume;
    }

    /**
     * Stand-in only: the ad unit id of every load request so far, in order, one per
     * AdLoader.loadAd/loadAds or InterstitialAd.load call (also those that failed).
     */
    public static List<String> loadedUnitIds() {
        return StandInAds.loadedUnitIds();
    }

    /** Stand-in only: how many load requests named this ad unit id. */
    public static int loadCount(String adUnitId) {
        return Collections.frequency(StandInAds.loadedUnitIds(), adUnitId);
    }

    /**
     * Stand-in only: back to a fresh SDK between tests: not initialized, not muted, volume 1, no
     * load requests, ads numbered from 1 again, no interstitial showing. Callbacks already posted
     * still run.
     */
    public static void resetForTests() {
        initializationStatus = null;
        appMuted = false;
        appVolume = 1f;
        StandInAds.reset();
    }
}
