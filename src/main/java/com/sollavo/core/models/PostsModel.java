/*
 * Holds the posts of one list answer, parsed from its posts array into PostModel objects. The
 * no-argument constructor gives an empty placeholder, which SollavoDataStore returns before an
 * answer arrives. The identifier joins the post identifiers, so it changes when posts are added,
 * removed or reordered.
 */
package com.sollavo.core.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The posts of one type and source.
 */
public class PostsModel extends Model {
    private static final String POSTS_KEY = "posts";

    /**
     * These are the list types that getPosts takes. PostModel.Type also has VIDEO, which has no
     * list type here.
     */
    public enum Type {
        PLAYLIST("playlist"),
        PODCASTS("podcasts"),
        PODCASTS_PREMIUM("podcasts_premium");

        private final String key;

        Type(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    // no initialiser: the base constructor fills it through setJSONObject
    private List<PostModel> posts;

    /**
     * No posts yet.
     */
    public PostsModel() {
    }

    public PostsModel(JSONObject object) throws JSONException {
        super(object);
    }

    protected PostsModel(Parcel in) {
        super(in);
    }

    @Override
    public void setJSONObject(JSONObject object) throws JSONException {
        super.setJSONObject(object);
        // The list is assigned only after all entries parse, so a parse error leaves the previous
        // list in place.
        List<PostModel> parsed = new ArrayList<>();
        JSONArray postsJson = object.optJSONArray(POSTS_KEY);
        // A missing posts array or entries that are not objects give fewer posts or none, never an
        // error.
        for (int i = 0; postsJson != null && i < postsJson.length(); i++) {
            JSONObject postJson = postsJson.optJSONObject(i);
            if (postJson != null) {
                parsed.add(new PostModel(postJson));
            }
        }
        posts = parsed;
    }

    public List<PostModel> getPosts() {
        // posts is null only after the no-argument constructor. It is created here, so callers
        // always get a list.
        if (posts == null) {
            posts = new ArrayList<>();
        }
        return posts;
    }

    @Override
    protected String generateIdentifier() {
        // For example, posts with ids 7 and 9 give "7,9," with a trailing comma, and no posts give
        // an empty string.
        StringBuilder id = new StringBuilder();
        for (PostModel post : getPosts()) {
            id.append(post.getIdentifier()).append(',');
        }
        return id.toString();
    }

    public static final Parcelable.Creator<PostsModel> CREATOR = new Parcelable.Creator<PostsModel>() {
        @Override
        public PostsModel createFromParcel(Parcel source) {
            return new PostsModel(source);
        }

        @Override
        public PostsModel[] newArray(int size) {
            return new PostsModel[size];
        }
    };
}
