/*
 * Reads one menu page from its JSON: a Type from the type key, a sub key, a caption, a params
 * object and a side-menu flag. Every field is final and set once in the constructor. Absent texts
 * become empty strings and absent params become an empty object, so the getters never return a
 * null string. Type.fromKey maps the server's type strings to the enum constants.
 */
package com.sollavo.core.models;

import android.content.Context;

import com.sollavo.core.utils.LocaleUtils;

import org.json.JSONObject;

/**
 * One page of a station's menu, with its type, caption and params.
 */
public class PageModel {
    private static final String TYPE_KEY = "type";
    private static final String SUB_KEY = "key";
    private static final String CAPTION_KEY = "caption";
    private static final String PARAMS_KEY = "params";
    private static final String SIDE_MENU_KEY = "sideMenu";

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
            // Compares the key with each constant's key. An unknown type string yields null, so
            // callers must accept pages without a type.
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
    private final boolean sidePage;

    public PageModel(JSONObject json) {
        // optString gives an empty string for a missing type, and that matches no key.
        type = Type.fromKey(json.optString(TYPE_KEY));
        subKey = json.optString(SUB_KEY);
        caption = json.optString(CAPTION_KEY);
        JSONObject paramsJson = json.optJSONObject(PARAMS_KEY);
        // params is never null, so getParam needs no null check.
        params = paramsJson != null ? paramsJson : new JSONObject();
        sidePage = json.optBoolean(SIDE_MENU_KEY);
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

    /**
     * The caption in the app's language.
     */
    public String getCaption(Context context) {
        return LocaleUtils.getInstance().getString(caption);
    }

    /**
     * The page is listed in the side menu.
     */
    public boolean isItSidePage() {
        return sidePage;
    }

    public Object getParam(String name) {
        // Returns null for a missing name; otherwise it returns the raw value, which the caller
        // must cast.
        return params.opt(name);
    }
}
