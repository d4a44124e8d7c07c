package com.sollavo.core.models;

import org.json.JSONObject;

/**
 * An audio ad played before a stream.
 */
public class PrerollModel {
    private final String audioUrl;

    public PrerollModel(JSONObject json) {
        // optString gives an empty string, never null, when "audioUrl" is absent.
        audioUrl = json.optString("audioUrl");
    }

    public String getAudioUrl() {
        return audioUrl;
    }
}
