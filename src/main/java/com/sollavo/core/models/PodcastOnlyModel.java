/*
 * Records a played show, the position reached, a time stamp and whether the show finished. toJSON
 * and the JSON constructor carry these values to and from JSON. All fields are final, so an
 * instance never changes after construction.
 */
package com.sollavo.core.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The last show an on-demand-only client played: where it stopped, when, and whether it ended.
 */
public class PodcastOnlyModel {
    private static final String POSITION_KEY = "position";
    private static final String SHOW_KEY = "show";
    private static final String TIME_STAMP_KEY = "timeStamp";
    private static final String FINISHED_KEY = "finished";

    private final int playedPosition;
    private final ShowModel playedShow;
    private final long timeStampMillis;
    private final boolean showFinished;

    public PodcastOnlyModel(int playedPosition, ShowModel playedShow, long timeStampMillis, boolean showFinished) {
        this.playedPosition = playedPosition;
        this.playedShow = playedShow;
        this.timeStampMillis = timeStampMillis;
        this.showFinished = showFinished;
    }

    public PodcastOnlyModel(JSONObject json) throws JSONException {
        // The show is required: getJSONObject throws JSONException when it is missing or not an
        // object. The other keys default to 0 or false.
        this(json.optInt(POSITION_KEY), new ShowModel(json.getJSONObject(SHOW_KEY)),
                json.optLong(TIME_STAMP_KEY), json.optBoolean(FINISHED_KEY));
    }

    public JSONObject toJSON() throws JSONException {
        // org.json's put drops a key whose value is null, so a missing show leaves no show key in
        // the result.
        return new JSONObject()
                .put(POSITION_KEY, playedPosition)
                .put(SHOW_KEY, playedShow != null ? playedShow.getJSON() : null)
                .put(TIME_STAMP_KEY, timeStampMillis)
                .put(FINISHED_KEY, showFinished);
    }

    public int getPlayedPosition() {
        return playedPosition;
    }

    public ShowModel getPlayedShow() {
        return playedShow;
    }

    public boolean isShowFinished() {
        return showFinished;
    }
}
