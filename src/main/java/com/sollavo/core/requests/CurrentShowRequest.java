package com.sollavo.core.requests;

import com.sollavo.core.models.Model;
import com.sollavo.core.models.ShowModel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the show on air now at a station.
 */
public class CurrentShowRequest extends ModelRequest {
    private static final String CURRENT_SHOW_TYPE = "currentShow";
    private static final String STATION_ID_KEY = "stationId";

    private final String stationId;

    public CurrentShowRequest(String stationId) {
        this.stationId = stationId;
    }

    @Override
    protected String getRequestType() {
        return CURRENT_SHOW_TYPE;
    }

    @Override
    protected JSONObject getRequestArguments() {
        JSONObject args = new JSONObject();
        try {
            args.put(STATION_ID_KEY, stationId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return args;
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
