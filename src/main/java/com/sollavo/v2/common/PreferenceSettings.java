package com.sollavo.v2.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.sollavo.core.models.PodcastOnlyModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.player.playback.SpeedPlayerType;
import com.sollavo.core.utils.SollavoApplication;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's settings, kept in SharedPreferences.
 */
public class PreferenceSettings {
    private static final String PREFERENCES_NAME = "sollavo_settings";
    private static final String CURRENT_STATION_ID_KEY = "current_station_id";
    private static final String TRITON_MODEL_KEY = "triton_model";
    private static final String LAST_PLAYED_ACTION_KEY = "last_played_action";
    private static final String SPEED_POSITION_KEY = "speed_position_";
    private static final String SHOW_POSITION_KEY = "show_position_";
    private static final String SHOW_FINISHED_KEY = "show_finished_";
    private static final String LAST_PLAYED_SHOW_KEY = "last_played_show";
    private static final String LATEST_SHOW_KEY = "latest_show";
    private static final String LAST_SELECTED_SOURCES_KEY = "last_selected_sources";
    private static final String SHOW_BITMAP_KEY = "show_bitmap_";
    private static final String AUTO_PLAY_KEY = "auto_play";
    private static final String RECONNECT_OVER_CELLULAR_KEY = "reconnect_over_cellular";
    private static final String USER_KEY = "user";
    private static final String EMAIL_USER_KEY = "email_user";

    private static PreferenceSettings instance;

    private final SharedPreferences preferences;

    public PreferenceSettings(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized PreferenceSettings getInstance() {
        if (instance == null) {
            instance = new PreferenceSettings(SollavoApplication.getAppContext());
        }
        return instance;
    }

    public String getCurrentStationId() {
        return preferences.getString(CURRENT_STATION_ID_KEY, null);
    }

    public void setCurrentStationId(String stationId) {
        preferences.edit().putString(CURRENT_STATION_ID_KEY, stationId).apply();
    }

    public void storeTritonModel(String json) {
        preferences.edit().putString(TRITON_MODEL_KEY, json).apply();
    }

    public String restoreTritonModel() {
        return preferences.getString(TRITON_MODEL_KEY, null);
    }

    public void setLastPlayedAction(String action) {
        preferences.edit().putString(LAST_PLAYED_ACTION_KEY, action).apply();
    }

    public void setSpeedPosition(int position, SpeedPlayerType type) {
        preferences.edit().putInt(SPEED_POSITION_KEY + type.name(), position).apply();
    }

    public void saveShowPosition(String streamUrl, int position, int duration) {
        preferences.edit().putInt(SHOW_POSITION_KEY + streamUrl, position).apply();
    }

    public int getShowPosition(String streamUrl) {
        return preferences.getInt(SHOW_POSITION_KEY + streamUrl, 0);
    }

    public void removeShowPosition(String streamUrl) {
        preferences.edit().remove(SHOW_POSITION_KEY + streamUrl).apply();
    }

    public void setShowFinished(String streamUrl, boolean finished) {
        preferences.edit().putBoolean(SHOW_FINISHED_KEY + streamUrl, finished).apply();
    }

    public void saveShow(PodcastOnlyModel show) throws JSONException {
        preferences.edit().putString(LAST_PLAYED_SHOW_KEY, show.toJSON().toString()).apply();
    }

    public PodcastOnlyModel getLastPlayedShow() {
        String json = preferences.getString(LAST_PLAYED_SHOW_KEY, null);
        try {
            return json != null ? new PodcastOnlyModel(new JSONObject(json)) : null;
        } catch (JSONException e) {
            return null;
        }
    }

    public void setLatestShow(ShowModel show) {
        preferences.edit().putString(LATEST_SHOW_KEY, show.getJSON().toString()).apply();
    }

    public ShowModel getLatestShow() {
        String json = preferences.getString(LATEST_SHOW_KEY, null);
        try {
            return json != null ? new ShowModel(new JSONObject(json)) : null;
        } catch (JSONException e) {
            return null;
        }
    }

    public String getLastSelectedSources() {
        return preferences.getString(LAST_SELECTED_SOURCES_KEY, "");
    }

    public void setLastSelectedSources(String sources) {
        preferences.edit().putString(LAST_SELECTED_SOURCES_KEY, sources).apply();
    }

    /**
     * The show image kept for the stream (as Base64), null when there is none.
     * @param remove forget it once read
     */
    public Bitmap readShowBitmap(String streamUrl, boolean remove) {
        String encoded = preferences.getString(SHOW_BITMAP_KEY + streamUrl, null);
        if (encoded == null) {
            return null;
        }
        if (remove) {
            preferences.edit().remove(SHOW_BITMAP_KEY + streamUrl).apply();
        }
        byte[] bytes = Base64.decode(encoded, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    public boolean isAutoPlay() {
        return preferences.getBoolean(AUTO_PLAY_KEY, false);
    }

    public boolean isReconnectOverCellular() {
        return preferences.getBoolean(RECONNECT_OVER_CELLULAR_KEY, true);
    }

    /**
     * The signed-in user's details as JSON.
     */
    public void storeUser(String json) {
        preferences.edit().putString(USER_KEY, json).apply();
    }

    public void storeEmailUser(String json) {
        preferences.edit().putString(EMAIL_USER_KEY, json).apply();
    }

    /**
     * The details of the last sign-in or registration by email, an empty object when there is none.
     */
    public JSONObject getEmailUser() {
        try {
            return new JSONObject(preferences.getString(EMAIL_USER_KEY, "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }
}
