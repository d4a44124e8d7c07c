/*
 * Asks for one station's feed. The station id travels as the argument through StationRequest, the
 * request type is feed, and the JSON reply is parsed into a FeedModel.
 */
package com.sollavo.core.requests.home;

import com.sollavo.core.models.FeedModel;
import com.sollavo.core.models.Model;
import com.sollavo.core.requests.ModelRequest;
import com.sollavo.core.requests.StationRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches a station's legacy home feed: its tiles, sections and heroes.
 */
public class FeedRequest extends StationRequest {
    private static final String FEED_TYPE = "feed";

    public FeedRequest(String stationId) {
        super(stationId);
    }

    @Override
    protected String getRequestType() {
        return FEED_TYPE;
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
