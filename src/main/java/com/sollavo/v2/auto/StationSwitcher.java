package com.sollavo.v2.auto;

import android.content.Context;
import android.text.TextUtils;

import com.sollavo.core.clients.DataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.player.playback.PlaybackServiceHelper;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.SollavoApplication;

/**
 * Switches the app to another station: it becomes the current station, its show on air is
 * fetched, then the switched listener is told; without a listener the station's live show plays.
 */
public class StationSwitcher implements DataStore.ModelsListener {

    public interface OnStationSwitchedListener {
        void onStationSwitched();
    }

    /**
     * There is one switcher for the app, and it holds only the application context.
     */
    private static StationSwitcher instance;

    private final Context context;
    private OnStationSwitchedListener onStationSwitchedListener;
    private boolean isAlarm;

    private StationSwitcher(Context context) {
        // With the application context, the switcher keeps no activity alive.
        this.context = context.getApplicationContext();
    }

    /**
     * @param context any context; null takes the application's
     */
    public static synchronized StationSwitcher getInstance(Context context) {
        if (instance == null) {
            // Only the first call's context is used. Later calls get the same instance whatever
            // context they pass.
            instance = new StationSwitcher(context != null ? context : SollavoApplication.getAppContext());
        }
        return instance;
    }

    public void setOnStationSwitchedListener(OnStationSwitchedListener listener) {
        // A null listener means the live show plays once the fetch answers.
        onStationSwitchedListener = listener;
    }

    /**
     * @param isAlarm the alarm plays it (Android then lets the service start from the background)
     * @return false when there is nothing to switch to: no station, or the current one
     */
    public boolean playSelectedStation(String stationId, boolean isAlarm) {
        SollavoDataStore store = SollavoDataStore.getInstance();
        if (TextUtils.isEmpty(stationId) || stationId.equals(store.getCurrentStationId())) {
            return false;
        }
        Logger.logD("StationSwitcher: switch to station " + stationId);
        // This is kept until the fetch answers and is used only when live playback starts.
        this.isAlarm = isAlarm;
        store.setCurrentStationId(stationId);
        // The old station's show is dropped before the new one is fetched.
        store.setCurrentShow(null);
        // The listener is registered before the fetch, so an answer that comes quickly is not
        // missed.
        store.registerListener(this, SollavoDataStore.CURRENT_SHOW_NOTIFICATION);
        store.fetchCurrentShow();
        return true;
    }

    @Override
    public void onModelFetched(String notificationName, Object model) {
        // Each switch takes a single answer, so the listener is removed first.
        SollavoDataStore.getInstance().unregisterListener(this, SollavoDataStore.CURRENT_SHOW_NOTIFICATION);
        if (onStationSwitchedListener != null) {
            onStationSwitchedListener.onStationSwitched();
        } else {
            PlaybackServiceHelper.playLive(context, isAlarm);
        }
    }

    @Override
    public void onModelFetchFailed(String notificationName, Throwable error) {
        SollavoDataStore.getInstance().unregisterListener(this, SollavoDataStore.CURRENT_SHOW_NOTIFICATION);
        // The station stays switched, but nothing plays and the switched listener is not told.
        Logger.logE("StationSwitcher: the station's show on air did not come", error);
    }
}
