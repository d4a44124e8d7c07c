/*
 * Builds one of two requests from a single station id. With no id it asks for the client features
 * and parses a ClientFeaturesModel; with an id it asks for that station's page features and parses
 * a PageFeatureModel. getRequestType and createModel branch on the same null test, so the request
 * type and the model always match.
 */
package com.sollavo.core.requests;

import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PageFeatureModel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the client features, or the page features of one station.
 */
public class FeaturesRequest extends ModelRequest {
    private static final String CLIENT_FEATURES_TYPE = "clientFeatures";
    private static final String PAGE_FEATURES_TYPE = "pageFeatures";
    private static final String STATION_ID_KEY = "stationId";

    private final String stationId;

    /**
     * @param stationId null for the client features, else that station's page features
     */
    public FeaturesRequest(String stationId) {
        this.stationId = stationId;
    }

    @Override
    protected String getRequestType() {
        return stationId == null ? CLIENT_FEATURES_TYPE : PAGE_FEATURES_TYPE;
    }

    @Override
    protected JSONObject getRequestArguments() {
        JSONObject args = new JSONObject();
        try {
            // putOpt does nothing when the value is null, so the client-features request sends an
            // empty args object.
            args.putOpt(STATION_ID_KEY, stationId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return args;
    }

    @Override
    public Model createModel(JSONObject json) throws JSONException {
        return stationId == null ? new ClientFeaturesModel(json) : new PageFeatureModel(json);
    }

    @Override
    public ModelRequest copyFresh() {
        return new FeaturesRequest(stationId);
    }
}
