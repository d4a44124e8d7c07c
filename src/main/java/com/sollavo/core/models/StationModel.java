/*
 * Reads one station's details from its JSON once, in the constructor, into final fields; the
 * getters only answer them, so a StationModel never changes after it is built.
 */
package com.sollavo.core.models;

import org.json.JSONObject;

/**
 * A station of the client features: its name, logo, share texts and pages.
 */
public class StationModel {
    private final String stationName;
    private final String strapline;
    private final String stationLogoUrl;
    private final String onDemandShareText;
    private final String twitterShareText;
    private final String sectionsRequestId;
    private final boolean playlistEnabled;
    private final PagesModel pagesModel;

    public StationModel(JSONObject json) {
        // optString answers an empty string, not null, for a missing key, so these getters never
        // return null.
        stationName = json.optString("stationName");
        strapline = json.optString("strapline");
        stationLogoUrl = json.optString("stationLogoUrl");
        onDemandShareText = json.optString("onDemandShareText");
        twitterShareText = json.optString("twitterShareText");
        sectionsRequestId = json.optString("sectionsRequestId");
        // The JSON key is isPlaylistEnabled, not the field's name.
        playlistEnabled = json.optBoolean("isPlaylistEnabled");
        // A PagesModel is built in every case; optJSONArray hands it null when pages is missing or
        // not an array.
        pagesModel = new PagesModel(json.optJSONArray("pages"));
    }

    public String getStationName() {
        return stationName;
    }

    public String getStrapline() {
        return strapline;
    }

    public String getStationLogoUrl() {
        return stationLogoUrl;
    }

    /**
     * The station's logo among the app's drawables; 0, as the stations' logos come by URL.
     */
    public int getStationLogoResourceId() {
        return 0;
    }

    public String getOnDemandShareText() {
        return onDemandShareText;
    }

    public String getTwitterShareText() {
        return twitterShareText;
    }

    public String getSectionsRequestId() {
        return sectionsRequestId;
    }

    public boolean isPlaylistEnabled() {
        return playlistEnabled;
    }

    public PagesModel getPagesModel() {
        return pagesModel;
    }
}
