/*
 * The vendored GarnoVik audio-analytics SDK's track fields: the data keys, beside GarnoVik's own
 * constants, that describe the playing track.
 */
package com.garnovik.enums;

public enum AudioTrackField {
    PARENT_ID("parentId"),
    URL("url");

    private final String key;

    AudioTrackField(String key) {
        this.key = key;
    }

    /**
     * Pass this to addData, not name(): PARENT_ID is sent as "parentId".
     */
    public String getKey() {
        return key;
    }
}
