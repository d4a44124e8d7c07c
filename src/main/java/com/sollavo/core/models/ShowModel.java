/*
 * Holds one show read from a JSON object. Model's constructors receive the JSON or a Parcel, and
 * setJSONObject copies each key into a field after Model's own handling; the getters then only
 * read those fields. The flags isLive and endless can be changed later, and their setters also
 * write the new value into the shared _json, so the object and its JSON stay in step. The CREATOR
 * rebuilds a show from a Parcel through Model.
 */
package com.sollavo.core.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A show: a station's live programme or an on-demand episode.
 */
public class ShowModel extends Model {
    /**
     * JSON keys; IS_LIVE_KEY and ENDLESS_KEY are also used when the setters write a flag back.
     */
    private static final String ID_KEY = "id";
    private static final String NAME_KEY = "name";
    private static final String STREAM_URL_KEY = "streamUrl";
    private static final String IMAGE_URL_KEY = "imageUrl";
    private static final String IS_LIVE_KEY = "isLive";
    private static final String ENDLESS_KEY = "endless";
    private static final String DESCRIPTION_KEY = "description";
    private static final String SUMMARY_KEY = "summary";
    private static final String PREROLL_URL_KEY = "prerollUrl";
    private static final String PARENT_TAG_KEY = "parentTag";
    private static final String START_TIME_KEY = "startTime";

    private String id;
    private String name;
    private String streamUrl;
    private String imageUrl;
    private boolean isLive;
    private boolean endless;
    private String description;
    private String summary;
    private String prerollUrl;
    private String parentTag;
    private String startTime;

    public ShowModel(JSONObject object) throws JSONException {
        super(object);
    }

    protected ShowModel(Parcel in) {
        super(in);
    }

    @Override
    public void setJSONObject(JSONObject object) throws JSONException {
        super.setJSONObject(object);
        // Every string but prerollUrl goes through nullifyIfNull; optString itself answers an
        // empty string for a missing key, and optBoolean answers false.
        id = nullifyIfNull(object.optString(ID_KEY));
        name = nullifyIfNull(object.optString(NAME_KEY));
        streamUrl = nullifyIfNull(object.optString(STREAM_URL_KEY));
        imageUrl = nullifyIfNull(object.optString(IMAGE_URL_KEY));
        isLive = object.optBoolean(IS_LIVE_KEY);
        endless = object.optBoolean(ENDLESS_KEY);
        description = nullifyIfNull(object.optString(DESCRIPTION_KEY));
        summary = nullifyIfNull(object.optString(SUMMARY_KEY));
        // prerollUrl keeps optString's result as it is, so a show with no preroll key gives an
        // empty string here.
        prerollUrl = object.optString(PREROLL_URL_KEY);
        parentTag = nullifyIfNull(object.optString(PARENT_TAG_KEY));
        startTime = nullifyIfNull(object.optString(START_TIME_KEY));
    }

    /**
     * The id when present; otherwise the stream URL, where String.valueOf turns a null URL into
     * the text "null", so two shows with neither share an identifier.
     */
    @Override
    protected String generateIdentifier() {
        return id != null ? id : String.valueOf(streamUrl);
    }

    public String getName() {
        return name;
    }

    public String getStreamUrl() {
        return streamUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getDescription() {
        return description;
    }

    public String getSummary() {
        return summary;
    }

    public String getPrerollUrl() {
        return prerollUrl;
    }

    public String getParentTag() {
        return parentTag;
    }

    /**
     * When the show goes on air each day, "HH:mm", or null.
     */
    public String getStartTime() {
        return startTime;
    }

    public boolean isLive() {
        return isLive;
    }

    /**
     * Kept in the JSON too, so that a parcelled show keeps it.
     */
    public void setIsLive(boolean live) {
        isLive = live;
        putFlag(IS_LIVE_KEY, live);
    }

    public boolean isEndless() {
        return endless;
    }

    public void setEndless(boolean endless) {
        this.endless = endless;
        putFlag(ENDLESS_KEY, endless);
    }

    /**
     * Writes the flag into the JSON that Model holds; a JSONException comes out as an unchecked
     * IllegalArgumentException whose message is the key, so the setters need no throws clause.
     */
    private void putFlag(String key, boolean value) {
        try {
            _json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(key, e);
        }
    }

    public static final Parcelable.Creator<ShowModel> CREATOR = new Parcelable.Creator<ShowModel>() {
        @Override
        public ShowModel createFromParcel(Parcel source) {
            return new ShowModel(source);
        }

        @Override
        public ShowModel[] newArray(int size) {
            return new ShowModel[size];
        }
    };
}
