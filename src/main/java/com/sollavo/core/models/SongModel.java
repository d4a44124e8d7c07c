/*
 * Reads a song's title, artist and image URL from its JSON, which it also keeps in Model's _json;
 * missing keys read as empty strings.
 */
package com.sollavo.core.models;

import org.json.JSONObject;

/**
 * A song on air.
 */
public class SongModel extends Model {
    private final String title;
    private final String artist;
    private final String imageUrl;

    public SongModel(JSONObject json) {
        _json = json;
        title = json.optString("title");
        artist = json.optString("artist");
        imageUrl = json.optString("imageUrl");
    }

    @Override
    protected String generateIdentifier() {
        // Title "Song" and artist "Band" give "Song/Band".
        return title + "/" + artist;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
