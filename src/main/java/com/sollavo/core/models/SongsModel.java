package com.sollavo.core.models;

import org.json.JSONObject;

/**
 * The songs of the show on air: the one playing now.
 */
public class SongsModel {
    private final SongModel currentSong;

    public SongsModel(JSONObject showJson) {
        JSONObject song = showJson.optJSONObject("currentSong");
        // Null when the show has no "currentSong" object, so callers must check.
        currentSong = song != null ? new SongModel(song) : null;
    }

    public SongModel getCurrentSong() {
        return currentSong;
    }
}
