package com.sollavo.core.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the server's models: each keeps the JSON it was parsed from, parses it in
 * setJSONObject, and travels in a Parcel as that JSON.
 */
public abstract class Model implements Parcelable {
    protected JSONObject _json;
    private String _identifier;

    public Model() {
    }

    public Model(JSONObject object) throws JSONException {
        setJSONObject(object);
    }

    protected Model(Parcel in) {
        String json = in.readString();
        // A model parcelled without JSON comes back empty, with a null JSON.
        if (json == null) {
            return;
        }
        try {
            setJSONObject(new JSONObject(json));
        } catch (JSONException e) {
            // Unchecked, because Parcelable creators cannot throw JSONException.
            throw new IllegalStateException("A parcelled model holds invalid JSON", e);
        }
    }

    public void setJSONObject(JSONObject object) throws JSONException {
        _json = object;
        // Cleared so the identifier is worked out again from the new data. Overrides must call
        // this first.
        _identifier = null;
    }

    public JSONObject getJSON() {
        return _json;
    }

    /**
     * Worked out on first use, after the subclass has parsed its fields.
     */
    public String getIdentifier() {
        if (_identifier == null) {
            _identifier = generateIdentifier();
        }
        return _identifier;
    }

    protected abstract String generateIdentifier();

    /**
     * The server sends "" or "null" for a missing text.
     */
    protected static String nullifyIfNull(String value) {
        return value == null || value.isEmpty() || "null".equals(value) ? null : value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the JSON travels, so any field that was not parsed from it is lost in the parcel.
        dest.writeString(_json != null ? _json.toString() : null);
    }
}
