package com.sollavo.core.clients;

import com.sollavo.core.models.ShowModel;
import com.sollavo.v2.common.PreferenceSettings;

/**
 * What is being played: the show, and the user's playback choices.
 */
public class PlaybackDataStore {
    private static PlaybackDataStore instance;

    private ShowModel playedShow;

    public static synchronized PlaybackDataStore getInstance() {
        if (instance == null) {
            instance = new PlaybackDataStore();
        }
        return instance;
    }

    public ShowModel getPlayedShow() {
        return playedShow;
    }

    /**
     * Also kept as the latest show, which a restarted service plays again.
     */
    public void setPlayedShow(ShowModel show) {
        playedShow = show;
        // Null clears only the current show; the saved latest show stays.
        if (show != null) {
            PreferenceSettings.getInstance().setLatestShow(show);
        }
    }

    public boolean shouldAutoPlay() {
        // Read from preferences each call, so a changed setting applies at once.
        return PreferenceSettings.getInstance().isAutoPlay();
    }

    public boolean shouldAutoReconnectOverCellular() {
        return PreferenceSettings.getInstance().isReconnectOverCellular();
    }
}
