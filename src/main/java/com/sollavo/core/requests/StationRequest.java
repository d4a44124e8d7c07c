/*
 * Base for requests about one station: it keeps the station id and sends it under the stationId
 * key as the request's argument. Subclasses supply the request type, the model and the copy.
 */
package com.sollavo.core.requests;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request about one station: its id is the request's argument.
 */
public abstract class StationRequest extends ModelRequest {
    private static final String STATION_ID_KEY = "stationId";

    protected final String stationId;

    protected StationRequest(String stationId) {
        this.stationId = stationId;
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
}
