/*
 * Asks for one station's tiles feed. StationRequest sends the station id as the argument, the
 * request type is tilesFeed, and the reply is parsed into a TilesFeedModel.
 */
package com.sollavo.core.requests.home;

import com.sollavo.core.models.Model;
import com.sollavo.core.models.home.TilesFeedModel;
import com.sollavo.core.requests.ModelRequest;
import com.sollavo.core.requests.StationRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches a station's home tiles feed.
 */
public class TilesFeedRequest extends StationRequest {
    private static final String TILES_FEED_TYPE = "tilesFeed";

    public TilesFeedRequest(String stationId) {
        super(stationId);
    }

    @Override
    protected String getRequestType() {
        return TILES_FEED_TYPE;
    }

    @Override
    public Model createModel(JSONObject json) throws JSONException {
        return new TilesFeedModel(json);
    }

    @Override
    public ModelRequest copyFresh() {
        return new TilesFeedRequest(stationId);
    }
}
