/*
 * Keeps the app's settings and small saved models in one private SharedPreferences file, reached
 * through a lazily created shared instance or through a new instance built from a context. Each
 * setter writes a single key with apply(), so reads see the value at once while the disk write
 * happens later. Each getter returns a fixed default when its key is absent. Per-item values use a
 * key prefix followed by an id, a stream URL or an enum name. Models are stored as JSON strings
 * and parsed back on read, and the string-set helpers copy the stored set, change the copy and
 * write it back.
 */
package com.sollavo.v2.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.util.Base64;

import com.sollavo.core.models.PodcastOnlyModel;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.player.playback.SpeedPlayerType;
import com.sollavo.core.utils.SollavoApplication;

import com.sollavo.core.models.Rating;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.HashSet;
import java.util.Set;

/**
 * The app's settings, kept in SharedPreferences.
 */
public class PreferenceSettings {
    /**
     * Name of the preferences file that holds every key below; changing it starts from an empty
     * file and leaves earlier values unread.
     */
    private static final String PREFERENCES_NAME = "sollavo_settings";
    private static final String CURRENT_STATION_ID_KEY = "current_station_id";
    private static final String TRITON_MODEL_KEY = "triton_model";
    private static final String LAST_PLAYED_ACTION_KEY = "last_played_action";
    /**
     * Prefix joined with a SpeedPlayerType name, e.g. "speed_position_" + type.name(), so each
     * player type keeps its own speed.
     */
    private static final String SPEED_POSITION_KEY = "speed_position_";
    /**
     * Prefix joined with a stream URL; the same prefix and URL are used by the save, get and
     * remove methods, so all three reach one key.
     */
    private static final String SHOW_POSITION_KEY = "show_position_";
    private static final String SHOW_FINISHED_KEY = "show_finished_";
    private static final String LAST_PLAYED_SHOW_KEY = "last_played_show";
    private static final String LATEST_SHOW_KEY = "latest_show";
    private static final String LAST_SELECTED_SOURCES_KEY = "last_selected_sources";
    /**
     * Prefix joined with a stream URL, read by readShowBitmap.
     */
    private static final String SHOW_BITMAP_KEY = "show_bitmap_";
    private static final String AUTO_PLAY_KEY = "auto_play";
    private static final String RECONNECT_OVER_CELLULAR_KEY = "reconnect_over_cellular";
    private static final String DARK_MODE_KEY = "dark_mode";
    private static final String RECENT_POSTS_KEY = "recent_posts";
    /**
     * Cap on the list addRecentPost writes; older posts beyond it are dropped.
     */
    private static final int MAX_RECENT_POSTS = 30;
    private static final String ALARMS_STATION_KEY = "alarms_station";
    private static final String ALARM_VOLUME_KEY = "alarm_volume";
    private static final String ALARM_EXISTS_KEY = "alarm_exists";
    private static final String ALARM_TIME_KEY = "alarm_time";
    private static final String ALARM_DAYS_KEY = "alarm_days";
    private static final String ASK_TO_PLAY_KEY = "ask_to_play";
    private static final String FAVORITE_STATIONS_KEY = "favorite_stations";
    /**
     * Prefix joined with a show id; the value is a Rating constant's name.
     */
    private static final String SHOW_RATING_KEY = "show_rating_";
    private static final String REMINDERS_KEY = "reminders";
    private static final String SUBS_TOKEN_KEY = "subs_token";
    private static final String SUBSCRIPTION_VALID_KEY = "subscription_valid";
    private static final String SUBSCRIPTION_DIALOG_TIME_KEY = "subscription_dialog_time";
    private static final String ERROR_DIALOG_TIME_KEY = "error_dialog_time";
    private static final String ERROR_DIALOG_ATTEMPTS_KEY = "error_dialog_attempts";
    private static final String INVALID_TOKEN_DIALOG_TIME_KEY = "invalid_token_dialog_time";
    private static final String USER_KEY = "user";
    private static final String EMAIL_USER_KEY = "email_user";

    /**
     * Built on the first getInstance call and then reused; the public constructor makes separate
     * instances over the same file.
     */
    private static PreferenceSettings instance;

    private final SharedPreferences preferences;

    public PreferenceSettings(Context context) {
        // MODE_PRIVATE keeps the file readable only by this app.
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so two threads calling it at the same time build only one instance.
     */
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
        // apply() updates the in-memory values at once and writes to disk in the background; it
        // reports no failure to the caller.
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
        // The key depends on the enum constant's name, so renaming a SpeedPlayerType constant
        // leaves its stored position unread and the default is used.
        preferences.edit().putInt(SPEED_POSITION_KEY + type.name(), position).apply();
    }

    /**
     * @return 3, normal speed, until the user picks another
     */
    public int getSpeedPosition(SpeedPlayerType type) {
        return preferences.getInt(SPEED_POSITION_KEY + type.name(), 3);
    }

    public void saveShowPosition(String streamUrl, int position, int duration) {
        // Only the position is written, under a key built from the stream URL.
        preferences.edit().putInt(SHOW_POSITION_KEY + streamUrl, position).apply();
    }

    public int getShowPosition(String streamUrl) {
        // 0 when nothing is stored for the URL, so playback starts at the beginning.
        return preferences.getInt(SHOW_POSITION_KEY + streamUrl, 0);
    }

    public void removeShowPosition(String streamUrl) {
        preferences.edit().remove(SHOW_POSITION_KEY + streamUrl).apply();
    }

    public void setShowFinished(String streamUrl, boolean finished) {
        preferences.edit().putBoolean(SHOW_FINISHED_KEY + streamUrl, finished).apply();
    }

    public void saveShow(PodcastOnlyModel show) throws JSONException {
        // A JSONException from toJSON reaches the caller before anything is written, so the old
        // value stays.
        preferences.edit().putString(LAST_PLAYED_SHOW_KEY, show.toJSON().toString()).apply();
    }

    public PodcastOnlyModel getLastPlayedShow() {
        // Absent and unreadable JSON both give null, so callers cannot tell them apart.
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
        // Reads the JSON written by setLatestShow; as with the last played show, absent or
        // unreadable JSON gives null.
        String json = preferences.getString(LATEST_SHOW_KEY, null);
        try {
            return json != null ? new ShowModel(new JSONObject(json)) : null;
        } catch (JSONException e) {
            return null;
        }
    }

    public String getLastSelectedSources() {
        // Empty string, not null, when nothing was chosen yet.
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
        // The stored image is removed before decoding, so it is forgotten even when the bytes turn
        // out not to be an image.
        if (remove) {
            preferences.edit().remove(SHOW_BITMAP_KEY + streamUrl).apply();
        }
        // Base64.decode throws IllegalArgumentException for text that is not Base64;
        // decodeByteArray returns null for bytes that are not an image.
        byte[] bytes = Base64.decode(encoded, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    public boolean isAutoPlay() {
        return preferences.getBoolean(AUTO_PLAY_KEY, false);
    }

    public boolean isReconnectOverCellular() {
        // Defaults to true: reconnecting over cellular is allowed until the user turns it off.
        return preferences.getBoolean(RECONNECT_OVER_CELLULAR_KEY, true);
    }

    public boolean isDarkMode() {
        return preferences.getBoolean(DARK_MODE_KEY, false);
    }

    /**
     * The posts played last, the latest first.
     */
    public List<PostModel> getRecentPosts() {
        List<PostModel> posts = new ArrayList<>();
        try {
            // The "[]" default gives an empty list when nothing is stored; a JSONException stops
            // the loop, and the posts read before it are still returned.
            JSONArray postsJson = new JSONArray(preferences.getString(RECENT_POSTS_KEY, "[]"));
            for (int i = 0; i < postsJson.length(); i++) {
                posts.add(new PostModel(postsJson.getJSONObject(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return posts;
    }

    /**
     * Puts the post first among the recent ones, once, and keeps the latest MAX_RECENT_POSTS.
     */
    public void addRecentPost(PostModel post) {
        // The new post goes to index 0; stored posts follow in their order, skipping any with the
        // same identifier, until the array holds MAX_RECENT_POSTS. Example: stored [A, B, C] and
        // adding B gives [B, A, C]; with 30 stored and a new D, D and the first 29 are kept and
        // the oldest is dropped.
        JSONArray postsJson = new JSONArray().put(post.getJSON());
        for (PostModel recent : getRecentPosts()) {
            if (postsJson.length() < MAX_RECENT_POSTS && !recent.getIdentifier().equals(post.getIdentifier())) {
                postsJson.put(recent.getJSON());
            }
        }
        // The whole list is rewritten on every add.
        preferences.edit().putString(RECENT_POSTS_KEY, postsJson.toString()).apply();
    }

    /**
     * The station the wake-up alarm plays; null plays the current station.
     */
    public String getAlarmsStation() {
        return preferences.getString(ALARMS_STATION_KEY, null);
    }

    public void setAlarmsStation(String stationId) {
        preferences.edit().putString(ALARMS_STATION_KEY, stationId).apply();
    }

    /**
     * The music volume the alarm sets, half the maximum unless the user picked one.
     */
    public int readAlarmVolume(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The default is computed on each call from the device's music stream maximum, with
        // integer division: a maximum of 15 gives 7.
        return preferences.getInt(ALARM_VOLUME_KEY, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2);
    }

    public void setAlarmVolume(int volume) {
        preferences.edit().putInt(ALARM_VOLUME_KEY, volume).apply();
    }

    public boolean isAlarmExists() {
        return preferences.getBoolean(ALARM_EXISTS_KEY, false);
    }

    public void setAlarmExists(boolean exists) {
        preferences.edit().putBoolean(ALARM_EXISTS_KEY, exists).apply();
    }

    /**
     * The wake-up time, in minutes from midnight.
     */
    public int getAlarmTime() {
        // 0, that is midnight, when no time was stored. Example: 7:30 is stored as 7 * 60 + 30 =
        // 450.
        return preferences.getInt(ALARM_TIME_KEY, 0);
    }

    public void setAlarmTime(int minutes) {
        preferences.edit().putInt(ALARM_TIME_KEY, minutes).apply();
    }

    /**
     * The week days (Calendar.SUNDAY to SATURDAY) the alarm repeats on; none for a single alarm.
     */
    public Set<Integer> getAlarmDays() {
        Set<Integer> days = new HashSet<>();
        // Days are stored as strings because SharedPreferences keeps only string sets;
        // Integer.parseInt throws NumberFormatException for a stored value that is not a number.
        for (String day : preferences.getStringSet(ALARM_DAYS_KEY, new HashSet<>())) {
            days.add(Integer.parseInt(day));
        }
        return days;
    }

    public void setAlarmDays(Set<Integer> days) {
        // Converts each day to text, e.g. Calendar.MONDAY (2) is stored as "2"; an empty set
        // stores an empty set.
        Set<String> stored = new HashSet<>();
        for (Integer day : days) {
            stored.add(String.valueOf(day));
        }
        preferences.edit().putStringSet(ALARM_DAYS_KEY, stored).apply();
    }

    /**
     * Whether and from when the reminder to play may ask, as JSON; "{}" until it is set.
     */
    public String askToPlay() {
        return preferences.getString(ASK_TO_PLAY_KEY, "{}");
    }

    public void setAskToPlay(String json) {
        preferences.edit().putString(ASK_TO_PLAY_KEY, json).apply();
    }

    public boolean isFavoriteStation(String stationId) {
        // Looks in a copy of the stored set; an absent key gives an empty set, so false.
        return getStringSet(FAVORITE_STATIONS_KEY).contains(stationId);
    }

    public void setFavoriteStation(String stationId, boolean favorite) {
        putInStringSet(FAVORITE_STATIONS_KEY, stationId, favorite);
    }

    public Rating getShowRating(String showId) {
        // An unrated show gives Rating.NONE; Enum.valueOf throws IllegalArgumentException for a
        // stored name that matches no Rating constant.
        return Rating.valueOf(preferences.getString(SHOW_RATING_KEY + showId, Rating.NONE.name()));
    }

    public void setShowRating(String showId, Rating rating) {
        preferences.edit().putString(SHOW_RATING_KEY + showId, rating.name()).apply();
    }

    /**
     * The ids of the shows the user asked to be reminded of.
     */
    public Set<String> getReminders() {
        // A copy, so changing the returned set does not change what is stored.
        return getStringSet(REMINDERS_KEY);
    }

    public void setReminder(String showId, boolean remind) {
        putInStringSet(REMINDERS_KEY, showId, remind);
    }

    private Set<String> getStringSet(String key) {
        // Copies the set because the one SharedPreferences returns must not be modified, and
        // writing back that same instance may not be saved.
        return new HashSet<>(preferences.getStringSet(key, new HashSet<>()));
    }

    /**
     * Read, change, write: adding a value already present or removing an absent one leaves the set
     * as it was, but it is still written.
     */
    private void putInStringSet(String key, String value, boolean present) {
        Set<String> values = getStringSet(key);
        if (present) {
            values.add(value);
        } else {
            values.remove(value);
        }
        preferences.edit().putStringSet(key, values).apply();
    }

    /** The purchase token the server has taken for the subscription. */
    public String getSubsToken() {
        return preferences.getString(SUBS_TOKEN_KEY, null);
    }

    public void setSubsToken(String token) {
        preferences.edit().putString(SUBS_TOKEN_KEY, token).apply();
    }

    public boolean isSubscriptionValid() {
        return preferences.getBoolean(SUBSCRIPTION_VALID_KEY, false);
    }

    public void setSubscriptionValid(boolean valid) {
        preferences.edit().putBoolean(SUBSCRIPTION_VALID_KEY, valid).apply();
    }

    /** When the subscribe prompt may show next (ms). */
    public long getSubscriptionDialogTime() {
        // 0 by default, so the prompt may show at once since the current time is always past it.
        return preferences.getLong(SUBSCRIPTION_DIALOG_TIME_KEY, 0);
    }

    public void setSubscriptionDialogTime(long time) {
        preferences.edit().putLong(SUBSCRIPTION_DIALOG_TIME_KEY, time).apply();
    }

    public long getErrorDialogTime() {
        // 0 when no error dialog time was stored.
        return preferences.getLong(ERROR_DIALOG_TIME_KEY, 0);
    }

    public void setErrorDialogTime(long time) {
        preferences.edit().putLong(ERROR_DIALOG_TIME_KEY, time).apply();
    }

    public int getErrorDialogAttempts() {
        // Starts at 0; only the stored count is kept, nothing here increments it.
        return preferences.getInt(ERROR_DIALOG_ATTEMPTS_KEY, 0);
    }

    public void setErrorDialogAttempts(int attempts) {
        preferences.edit().putInt(ERROR_DIALOG_ATTEMPTS_KEY, attempts).apply();
    }

    public long getInvalidTokenDialogTime() {
        // 0 when no invalid-token dialog time was stored.
        return preferences.getLong(INVALID_TOKEN_DIALOG_TIME_KEY, 0);
    }

    public void setInvalidTokenDialogTime(long time) {
        preferences.edit().putLong(INVALID_TOKEN_DIALOG_TIME_KEY, time).apply();
    }

    /**
     * The signed-in user's details as JSON.
     */
    public void storeUser(String json) {
        preferences.edit().putString(USER_KEY, json).apply();
    }

    public void storeEmailUser(String json) {
        // Read back through getEmailUser.
        preferences.edit().putString(EMAIL_USER_KEY, json).apply();
    }

    /**
     * The details of the last sign-in or registration (its password blanked), an empty object when
     * there is none.
     */
    public JSONObject getEmailUser() {
        try {
            // Never null: a missing or unreadable value gives an empty JSONObject, so optString
            // calls on it fall back to their defaults.
            return new JSONObject(preferences.getString(EMAIL_USER_KEY, "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }
}
