// Stand-in for the Facebook Audience Network SDK class of this name, written for this app with only
// the members the app calls. There is no ad server: loadAd for a non-empty placement id later
// fills the ad with "Sollavo Facebook ad N" (numbered across all loads), body "A plain stand-in
// ad" and advertiser "Sollavo", then calls onMediaDownloaded and onAdLoaded; for an empty or null
// id it calls onError with NO_FILL (1001). Callbacks are posted to the main looper (idle it) and
// dropped once the ad is destroyed. Loading again refills the ad.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public abstract class NativeAdBase implements Ad {
    private final String placementId;
    private volatile boolean loaded;
    private volatile boolean destroyed;
    private volatile String headline;
    private volatile String bodyText;
    private volatile String advertiserName;

    NativeAdBase(Context context, String placementId) {
        this.placementId = placementId;
    }

    @Override
    public String getPlacementId() {
        return placementId;
    }

    @Override
    public NativeAdLoadConfigBuilder buildLoadAdConfig() {
        return new ConfigBuilder();
    }

    @Override
    public void loadAd() {
        loadAd(new ConfigBuilder().build());
    }

    public void loadAd(NativeLoadAdConfig loadAdConfig) {
        NativeAdListener listener = ((Config) loadAdConfig).listener;
        AudienceNetworkAds.recordLoad(placementId);
        boolean fill = placementId != null && !placementId.isEmpty();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (destroyed) {
                return;
            }
            if (!fill) {
                if (listener != null) {
                    listener.onError(this, AdError.NO_FILL);
                }
                return;
            }
            headline = "Sollavo Facebook ad " + AudienceNetworkAds.nextAdNumber();
            bodyText = "A plain stand-in ad";
            advertiserName = "Sollavo";
            loaded = true;
            if (listener != null) {
                listener.onMediaDownloaded(this);
                listener.onAdLoaded(this);
            }
        });
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    /** True once destroyed (the real SDK also invalidates an ad that has expired). */
    @Override
    public boolean isAdInvalidated() {
        return destroyed;
    }

    public String getAdHeadline() {
        return headline;
    }

    public String getAdBodyText() {
        return bodyText;
    }

    public String getAdvertiserName() {
        return advertiserName;
    }

    @Override
    public void destroy() {
        destroyed = true;
        loaded = false;
    }

    /** The load config of a native ad: its listener. */
    public interface NativeLoadAdConfig extends Ad.LoadAdConfig {
    }

    public interface NativeAdLoadConfigBuilder extends Ad.LoadConfigBuilder {
        NativeAdLoadConfigBuilder withAdListener(NativeAdListener nativeAdListener);

        @Override
        NativeLoadAdConfig build();
    }

    private static final class Config implements NativeLoadAdConfig {
        final NativeAdListener listener;

        Config(NativeAdListener listener) {
            this.listener = listener;
        }
    }

    private static final class ConfigBuilder implements NativeAdLoadConfigBuilder {
        private NativeAdListener listener;

        @Override
        public NativeAdLoadConfigBuilder withAdListener(NativeAdListener nativeAdListener) {
            this.listener = nativeAdListener;
            return this;
        }

        @Override
        public NativeLoadAdConfig build() {
            return new Config(listener);
        }
    }
}
