/*
 * Sends an onPlay request carrying the id of the show that the playback store holds as played.
 * createModel returns null, so a successful reply reaches the handler as a null model.
 */
package com.sollavo.core.requests;

import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.ShowModel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tells the server that the current station's show starts playing.
 */
public class OnPlayRequest extends ModelRequest {
    private static final String ON_PLAY_TYPE = "onPlay";

    @Override
    protected String getRequestType() {
        return ON_PLAY_TYPE;
    }

    @Override
    protected JSONObject getRequestArguments() {
        JSONObject args = new JSONObject();
        ShowModel show = PlaybackDataStore.getInstance().getPlayedShow();
        try {
            // With no played show the id is null and putOpt leaves showId out, so args is empty.
            // The show is read when the params are first built, not when the request is
            // constructed.
            args.putOpt("showId", show != null ? show.getIdentifier() : null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return args;
    }

    @Override
    public Model createModel(JSONObject json) {
        return null;
    }

    @Override
    public ModelRequest copyFresh() {
        return new OnPlayRequest();
    }
}
