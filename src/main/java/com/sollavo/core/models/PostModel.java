package com.sollavo.core.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One post of a list: a playlist entry, a podcast episode or a premium podcast.
 */
public class PostModel extends Model {
    private String id;
    private String title;
    private String subtitle;
    private String imageUrl;
    private double imageRatio;
    private String source;
    private ShowModel show;

    public PostModel(JSONObject object) throws JSONException {
        super(object);
    }

    protected PostModel(Parcel in) {
        super(in);
    }

    @Override
    public void setJSONObject(JSONObject object) throws JSONException {
        super.setJSONObject(object);
        id = nullifyIfNull(object.optString("id"));
        title = nullifyIfNull(object.optString("title"));
        subtitle = nullifyIfNull(object.optString("subtitle"));
        imageUrl = nullifyIfNull(object.optString("imageUrl"));
        imageRatio = object.optDouble("imageRatio", 0);
        source = object.optString("source");
        JSONObject showJson = object.optJSONObject("show");
        show = showJson != null ? new ShowModel(showJson) : null;
    }

    @Override
    protected String generateIdentifier() {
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
        return imageRatio > 0 ? imageRatio : def;
    }

    /**
     * The post as a song: its title and image.
     */
    public SongModel getSong() {
        return new SongModel(getJSON());
    }

    public ShowModel getShow() {
        return show;
    }

    public String getSource() {
        return source;
    }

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
