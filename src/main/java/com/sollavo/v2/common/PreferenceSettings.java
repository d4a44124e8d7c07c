package com.sollavo.v2.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.sollavo.core.utils.SollavoApplication;

/**
 * The app's settings, kept in SharedPreferences.
 */
public class PreferenceSettings {
    private static final String PREFERENCES_NAME = "sollavo_settings";
    private static final String CURRENT_STATION_ID_KEY = "current_station_id";
    private static final String TRITON_MODEL_KEY = "triton_model";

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
}
