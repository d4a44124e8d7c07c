package com.sollavo.core.requests.home;

import com.sollavo.core.models.FeedModel;
import com.sollavo.core.models.Model;
import com.sollavo.core.requests.ModelRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches a station's legacy home feed: its tiles, sections and heroes.
 */
public class FeedRequest extends ModelRequest {
    private static final String FEED_TYPE = "feed";

    private final String stationId;

    public FeedRequest(String stationId) {
        this.stationId = stationId;
    }

    @Override
    protected String getRequestType() {
        return FEED_TYPE;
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
        return new FeedModel(json);
    }

    @Override
    public ModelRequest copyFresh() {
        return new FeedRequest(stationId);
    }
}
