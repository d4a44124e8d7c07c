package com.sollavo.core.requests.home;

import com.sollavo.core.models.Model;
import com.sollavo.core.models.home.TilesFeedModel;
import com.sollavo.core.requests.ModelRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches a station's home tiles feed.
 */
public class TilesFeedRequest extends ModelRequest {
    private static final String TILES_FEED_TYPE = "tilesFeed";

    private final String stationId;

    public TilesFeedRequest(String stationId) {
        this.stationId = stationId;
    }

    @Override
    protected String getRequestType() {
        return TILES_FEED_TYPE;
    }

    @Override
    protected JSONObject getRequestArguments() {
        JSONObject args = new JSONObject();
        try {
            args.put("stationId", stationId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return args;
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
