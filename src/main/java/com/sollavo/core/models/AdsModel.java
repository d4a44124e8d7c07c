package com.sollavo.core.models;

import org.json.JSONObject;

/**
 * The client's ad units: the native ad network and units, and the interstitial units.
 */
public class AdsModel {
    private String adNetwork;
    private String advancedNativeAd;
    private String facebookNativeAd;
    private String interstitialUnitId;
    private String interstitialNoVideo;

    public AdsModel(JSONObject json) {
        // optString gives "" for a missing key, so no unit is ever null.
        adNetwork = json.optString("adNetwork");
        advancedNativeAd = json.optString("advancedNativeAd");
        facebookNativeAd = json.optString("facebookNativeAd");
        interstitialUnitId = json.optString("interstitialUnitId");
        interstitialNoVideo = json.optString("interstitialNoVideo");
    }

    public String getAdNetwork() {
        return adNetwork;
    }

    public String getAdvancedNativeAd() {
        return advancedNativeAd;
    }

    public String getFacebookNativeAd() {
        return facebookNativeAd;
    }

    public String getInterstitialUnitId() {
        return interstitialUnitId;
    }

    public String getInterstitialNoVideo() {
        return interstitialNoVideo;
    }

    /**
     * No more ads: every unit is emptied, so no loader can serve one.
     */
    public void clearAd() {
        advancedNativeAd = "";
        facebookNativeAd = "";
        interstitialUnitId = "";
        interstitialNoVideo = "";
    }
}
