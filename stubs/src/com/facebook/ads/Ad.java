// Stand-in for the Facebook Audience Network SDK interface of this name, written for this app with
// only the members the app calls: any ad of the network.
package com.facebook.ads;

public interface Ad {
    String getPlacementId();

    void loadAd();

    boolean isAdInvalidated();

    void destroy();

    LoadConfigBuilder buildLoadAdConfig();

    /** What a load uses: the listener, for a native ad. */
    interface LoadAdConfig {
    }

    interface LoadConfigBuilder {
        LoadAdConfig build();
    }
}
