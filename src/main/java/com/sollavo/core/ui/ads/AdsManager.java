package com.sollavo.core.ui.ads;

import android.content.Context;

import com.clockbyte.admobadapter.AdmobFetcherV3;
import com.facebook.ads.AudienceNetworkAds;
import com.google.android.gms.ads.MobileAds;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Starts the ad SDKs and answers for the app's ads as a whole.
 */
public class AdsManager {
    /** True once the mobile ads SDK has started. */
    public static final AtomicBoolean isAdInitialised = new AtomicBoolean(false);

    private static AdsManager instance;

    private final Context context;

    private AdsManager(Context context) {
        // Keeps the application context so the singleton holds no activity.
        this.context = context.getApplicationContext();
    }

    /**
     * The first caller's context wins; later contexts are ignored.
     */
    public static synchronized AdsManager getInstance(Context context) {
        if (instance == null) {
            instance = new AdsManager(context);
        }
        return instance;
    }

    /**
     * Starts both networks' SDKs; native ads are fetched once Google's has started.
     */
    public static void initialize(Context context) {
        AudienceNetworkAds.initialize(context);
        // The flag is set later, by the SDK's completion callback, not when initialize returns.
        MobileAds.initialize(context, status -> isAdInitialised.set(true));
    }

    public static void muteMobileAd(boolean mute) {
        MobileAds.setAppMuted(mute);
        // Volume 0 besides mute; unmuting restores full volume 1.
        MobileAds.setAppVolume(mute ? 0f : 1f);
    }

    /**
     * No more ads for this user: the native ad pool stops serving and requesting ads.
     */
    public void clear() {
        AdmobFetcherV3.getInstance(context).clearAdsParent();
        // Until initialize runs again, ads count as not started.
        isAdInitialised.set(false);
    }
}
