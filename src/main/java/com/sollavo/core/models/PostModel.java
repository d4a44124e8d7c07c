/*
 * Parses one post from its JSON: the id and texts, an optional nested show, the post type, a click
 * URL, a posting time and a continuous-play flag. Parsing runs in setJSONObject, which the Model
 * constructors call both for fresh JSON and for a Parcel, so the fields are set before the
 * constructor returns. The identifier is the post id, and PostsModel joins these ids into the
 * identifier of the whole list.
 */
package com.sollavo.core.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.sollavo.core.utils.DateHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.util.Calendar;

/**
 * One post of a list: a playlist entry, a podcast episode or a premium podcast.
 */
public class PostModel extends Model {
    public enum Type {
        PLAYLIST("playlist"),
        PODCASTS("podcasts"),
        PODCASTS_PREMIUM("podcasts_premium"),
        VIDEO("video");

        private final String key;

        Type(String key) {
            this.key = key;
        }

        /**
         * @return null for an unknown key
         */
        public static Type fromKey(String key) {
            for (Type type : values()) {
                if (type.key.equals(key)) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * These fields have no initialisers, so the values that setJSONObject writes during the base
     * constructor are kept.
     */
    private String id;
    private String title;
    private String subtitle;
    private String imageUrl;
    private double imageRatio;
    private String source;
    private ShowModel show;
    private Type type;
    private String clickURL;
    private String summary;
    private Calendar calendar;
    private boolean continuousPlay;

    public PostModel(JSONObject object) throws JSONException {
        super(object);
    }

    protected PostModel(Parcel in) {
        super(in);
    }

    @Override
    public void setJSONObject(JSONObject object) throws JSONException {
        super.setJSONObject(object);
        // nullifyIfNull turns absent, empty and literal null values into null. title and source
        // stay empty strings instead.
        id = nullifyIfNull(object.optString("id"));
        title = object.optString("title");
        subtitle = nullifyIfNull(object.optString("subtitle"));
        imageUrl = nullifyIfNull(object.optString("imageUrl"));
        // A missing ratio becomes 0, which getImageRatio treats as unknown.
        imageRatio = object.optDouble("imageRatio", 0);
        source = object.optString("source");
        JSONObject showJson = object.optJSONObject("show");
        show = showJson != null ? new ShowModel(showJson) : null;
        // Null for any type string that matches no key, including a missing one.
        type = Type.fromKey(object.optString("type"));
        clickURL = nullifyIfNull(object.optString("clickUrl"));
        summary = nullifyIfNull(object.optString("summary"));
        continuousPlay = object.optBoolean("continuousPlay");
        try {
            // A time that DateHelper cannot parse leaves the post without a date, rather than
            // failing the whole post.
            calendar = DateHelper.calendar(object.optString("time"));
        } catch (ParseException e) {
            calendar = null;
        }
    }

    @Override
    protected String generateIdentifier() {
        // String.valueOf turns a null id into the text null, so all posts without an id share that
        // identifier.
        return String.valueOf(id);
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * Width divided by height, or def when the post has none.
     */
    public double getImageRatio(double def) {
        // For example, a ratio of 1.5 returns 1.5, while a missing or zero ratio returns def. A
        // negative ratio also falls back to def.
        return imageRatio > 0 ? imageRatio : def;
    }

    /**
     * The post as a song: its title and image.
     */
    public SongModel getSong() {
        // Builds a new SongModel from the post's whole JSON on each call.
        return new SongModel(getJSON());
    }

    public ShowModel getShow() {
        return show;
    }

    public String getSource() {
        return source;
    }

    public Type getType() {
        return type;
    }

    public String getClickURL() {
        return clickURL;
    }

    public String getSummary() {
        return summary;
    }

    /**
     * When it was posted, null when the post has no time.
     */
    public Calendar getCalendar() {
        return calendar;
    }

    public boolean isContinuousPlay() {
        return continuousPlay;
    }

    /**
     * Parcelable requires this; the Parcel constructor parses again the JSON that writeToParcel
     * wrote.
     */
    public static final Parcelable.Creator<PostModel> CREATOR = new Parcelable.Creator<PostModel>() {
        @Override
        public PostModel createFromParcel(Parcel source) {
            return new PostModel(source);
        }

        @Override
        public PostModel[] newArray(int size) {
            return new PostModel[size];
        }
    };
}
