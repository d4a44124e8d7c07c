package com.sollavo.core.models;

import org.json.JSONObject;

/**
 * One page of a station's menu, with its type, caption and params.
 */
public class PageModel {
    private static final String TYPE_KEY = "type";
    private static final String SUB_KEY = "key";
    private static final String CAPTION_KEY = "caption";
    private static final String PARAMS_KEY = "params";

    public enum Type {
        FAVORITES("favorites"),
        REMINDERS("reminders"),
        PLAYLIST("playlist"),
        RECENTSHOWS("recentshows"),
        PODCAST_PREMIUM("podcast_premium"),
        FULLPLAYERHOME("fullplayerhome");

        private final String key;

        Type(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }

        /**
         * @return null for an empty or unknown key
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

    private final Type type;
    private final String subKey;
    private final String caption;
    private final JSONObject params;

    public PageModel(JSONObject json) {
        type = Type.fromKey(json.optString(TYPE_KEY));
        subKey = json.optString(SUB_KEY);
        caption = json.optString(CAPTION_KEY);
        JSONObject paramsJson = json.optJSONObject(PARAMS_KEY);
        params = paramsJson != null ? paramsJson : new JSONObject();
    }

    public Type getType() {
        return type;
    }

    public String getSubKey() {
        return subKey;
    }

    public String getCaption() {
        return caption;
    }

    public Object getParam(String name) {
        return params.opt(name);
    }
}
