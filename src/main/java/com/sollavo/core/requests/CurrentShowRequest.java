/*
 * Asks the server for the show on air at one station. StationRequest sends the station id as the
 * argument, the request type is currentShow, and the JSON reply is parsed into a ShowModel.
 */
package com.sollavo.core.requests;

import com.sollavo.core.models.Model;
import com.sollavo.core.models.ShowModel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the show on air now at a station.
 */
public class CurrentShowRequest extends StationRequest {
    private static final String CURRENT_SHOW_TYPE = "currentShow";

    public CurrentShowRequest(String stationId) {
        super(stationId);
    }

    @Override
    protected String getRequestType() {
        return CURRENT_SHOW_TYPE;
    }

    @Override
    public Model createModel(JSONObject json) throws JSONException {
        return new ShowModel(json);
    }

    @Override
    public ModelRequest copyFresh() {
        return new CurrentShowRequest(stationId);
    }
}
