/*
 * Asks for the posts of one PostsModel.Type from one source and parses the reply into a
 * PostsModel. The type's key and the source are the request's two arguments.
 */
package com.sollavo.core.requests;

import com.sollavo.core.models.Model;
import com.sollavo.core.models.PostsModel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the posts of one type and source.
 */
public class PostsRequest extends ModelRequest {
    private static final String POSTS_TYPE = "posts";

    private final PostsModel.Type type;
    private final String source;

    public PostsRequest(PostsModel.Type type, String source) {
        this.type = type;
        this.source = source;
    }

    @Override
    protected String getRequestType() {
        return POSTS_TYPE;
    }

    @Override
    protected JSONObject getRequestArguments() {
        JSONObject args = new JSONObject();
        try {
            // type must be non-null because getKey is called on it. A null source is sent as an
            // empty string, so both keys are always present in args.
            args.put("type", type.getKey());
            args.put("source", source != null ? source : "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return args;
    }

    @Override
    public Model createModel(JSONObject json) throws JSONException {
        return new PostsModel(json);
    }

    @Override
    public ModelRequest copyFresh() {
        return new PostsRequest(type, source);
    }
}
