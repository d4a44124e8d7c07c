/*
 * The vendored GarnoVik audio-analytics SDK's entry: init makes the single instance, addData
 * collects track data, and initPlayer watches an ExoPlayer, sending a report on play, pause/stop,
 * end and error to the reports URL of the app's garnovik_reports_url string resource.
 */
package com.garnovik;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.garnovik.bean.LookupBean;
import com.garnovik.bean.ReportResponse;
import com.garnovik.network.CustomGSONPostRequest;
import com.garnovik.utils.Logger;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GarnoVik {
    /**
     * Data keys for addData; reports carry them under these names.
     */
    public static final String AppVersion = "appVersion";
    public static final String TrackName = "trackName";
    public static final String TrackDesc = "trackDesc";
    public static final String TrackArtwork = "trackArtwork";

    /** The name of the app's string resource holding the reports' base URL. */
    public static final String REPORTS_URL_RESOURCE = "garnovik_reports_url";
    /** The path, under the reports' base URL, that every report is posted to. */
    public static final String REPORT_PATH = "report";

    // Null values are written out, so a key added with a null value still reaches the report.
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();

    /**
     * Volatile, since getInstance and getReportsBaseUrl read without the lock init holds.
     */
    private static volatile GarnoVik instance;
    private static volatile String reportsBaseUrl;

    private final GarnoVikConfig config;
    private final RequestQueue requestQueue;
    private final Map<String, LookupBean> data = new LinkedHashMap<>();
    private ExoPlayer player;
    private PlayerListener playerListener;

    private GarnoVik(GarnoVikConfig config, RequestQueue requestQueue) {
        this.config = config;
        this.requestQueue = requestQueue;
    }

    /**
     * Makes the single instance. A second call replaces it: the old queue is stopped and its
     * player let go, and the data collected so far is dropped.
     * @throws IllegalStateException when the app has no garnovik_reports_url string resource
     */
    public static synchronized void init(Context appContext, GarnoVikConfig config) {
        // Looked up by name, so the host app supplies it; 0 means no such resource.
        int id = appContext.getResources().getIdentifier(REPORTS_URL_RESOURCE, "string", appContext.getPackageName());
        if (id == 0) {
            throw new IllegalStateException("GarnoVik: the app has no string resource " + REPORTS_URL_RESOURCE);
        }
        String url = appContext.getString(id).trim();
        // A trailing slash is added once, so REPORT_PATH can follow directly.
        reportsBaseUrl = url.endsWith("/") ? url : url + "/";
        if (instance != null) {
            // Removes the old listener first, so no player is reported by two instances.
            instance.release();
        }
        // built by hand: Volley.newRequestQueue also names the Apache HTTP client, which newer
        // Android versions no longer have
        RequestQueue queue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));
        // A Volley queue must be started, or added requests wait unsent.
        queue.start();
        instance = new GarnoVik(config, queue);
        Logger.log("init: reports go to " + reportsBaseUrl);
    }

    /** The single instance, or null before init. */
    public static GarnoVik getInstance() {
        return instance;
    }

    /** The reports' base URL read by init (ending in "/"), or null before init. */
    public static String getReportsBaseUrl() {
        return reportsBaseUrl;
    }

    /** Keeps value (null allowed) as the latest for key; it goes with every later report. */
    public void addData(String key, String value) {
        // Locked against a report reading the map at the same time.
        synchronized (data) {
            data.put(key, new LookupBean(key, value));
        }
    }

    /** The collected data, one entry per key in the order the keys were first added. */
    public List<LookupBean> getData() {
        synchronized (data) {
            // A copy, so the report is built outside the lock.
            return new ArrayList<>(data.values());
        }
    }

    /** Watches player, in place of any player watched before; call it on the player's thread. */
    public synchronized void initPlayer(ExoPlayer player) {
        // The old player's listener goes first, so it stops reporting.
        detachPlayer();
        this.player = player;
        playerListener = new PlayerListener(player);
        player.addListener(playerListener);
    }

    private synchronized void release() {
        detachPlayer();
        requestQueue.stop();
    }

    /**
     * Not locked itself: its only callers, initPlayer and release, hold the instance lock.
     */
    private void detachPlayer() {
        if (player != null) {
            player.removeListener(playerListener);
            player = null;
            playerListener = null;
        }
    }

    /** Posts one report: the config's ids, the event, the player's position and the data. */
    private void report(String event, long positionMs) {
        JsonObject body = new JsonObject();
        body.addProperty("clientId", config.getClientId());
        body.addProperty("applicationId", config.getApplicationId());
        body.addProperty("applicationVersion", config.getApplicationVersion());
        body.addProperty("event", event);
        body.addProperty("positionMs", positionMs);
        body.add("data", GSON.toJsonTree(getData()));
        CustomGSONPostRequest<ReportResponse> request = new CustomGSONPostRequest<>(REPORT_PATH, config,
                GSON.toJson(body), ReportResponse.class,
                response -> Logger.log("report " + event + ": " + response),
                error -> Logger.log("report " + event + " failed: " + error));
        // Never answered from a cache; the queue has none either.
        request.setShouldCache(false);
        requestQueue.add(request);
    }

    /**
     * Reports "play" when the player starts playing, "pause" when it is paused or stopped after
     * that (a buffering stall is neither), "end" when it reaches the end and "error" on an error.
     */
    private final class PlayerListener implements Player.Listener {
        private final ExoPlayer player;
        /**
         * Whether "play" was reported with no pause, end or error since; keeps "play" to one
         * report per start.
         */
        private boolean playing;

        PlayerListener(ExoPlayer player) {
            this.player = player;
        }

        // after every listener has had the changes' own callbacks, so a report carries the data
        // that the app adds on them
        @Override
        public void onEvents(Player player, Player.Events events) {
            check();
        }

        @Override
        public void onPlaybackStateChanged(int playbackState) {
            if (playbackState == Player.STATE_ENDED) {
                // Cleared first, so check in the following onEvents sends no "pause" for this
                // stop.
                playing = false;
                // Sent from the state callback itself, before onEvents runs check.
                report("end", player.getCurrentPosition());
            }
        }

        @Override
        public void onPlayerError(PlaybackException error) {
            // Cleared, so no "pause" follows; check also skips while the player holds an error.
            playing = false;
            report("error", player.getCurrentPosition());
        }

        private void check() {
            int state = player.getPlaybackState();
            // isPlaying is false while buffering or suppressed, even with playWhenReady set.
            if (player.isPlaying()) {
                if (!playing) {
                    playing = true;
                    report("play", player.getCurrentPosition());
                }
            } else if (playing && player.getPlayerError() == null && state != Player.STATE_ENDED
                    && (!player.getPlayWhenReady() || state == Player.STATE_IDLE)) {
                // Only a user pause (playWhenReady off) or a stop to idle; a stall or playback
                // suppression keeps playWhenReady on and sends nothing.
                playing = false;
                report("pause", player.getCurrentPosition());
            }
        }
    }
}
