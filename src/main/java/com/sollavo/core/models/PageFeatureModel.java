/*
 * Parses the app's feature configuration from JSON: a map of station models, an optional message
 * and many feature flags, each with its own default. Station-dependent lookups such as pages,
 * share texts, the sections request ID and the favorites or playlist switches work the same way.
 * They take the current station ID from SollavoDataStore, or GLOBAL_PAGES_KEY when
 * AppConfigDataStore reports the full radio app, and then read the matching StationModel. So
 * stations must have been parsed under the same rule that the lookups use. Each query returns
 * null, false or an empty string when the station or page is missing, instead of throwing.
 */
package com.sollavo.core.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.sollavo.core.clients.AppConfigDataStore;
import com.sollavo.core.clients.SollavoDataStore;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PageFeatureModel extends Model {

    /**
     * Rebuilds instances through the protected Parcel constructor.
     */
    public static final Parcelable.Creator<PageFeatureModel> CREATOR = new Parcelable.Creator<PageFeatureModel>() {
        @Override
        public PageFeatureModel createFromParcel(Parcel source) {
            return new PageFeatureModel(source);
        }

        @Override
        public PageFeatureModel[] newArray(int size) {
            return new PageFeatureModel[size];
        }
    };

    /**
     * In the full radio app, the one key under which parseStations stores a station and the key
     * that every lookup uses in place of the current station ID.
     */
    public static final String GLOBAL_PAGES_KEY = "global_pages";
    private static final String KEY_FEATURE_PUSH = "featurePush";
    private static final String KEY_PUSH_SENDER_ID = "pushSenderID";
    private static final String KEY_FEATURE_NOTIFICATION_FULL = "notificationBarFull";
    private static final String KEY_CHROMECAST = "isChromecastOn";
    private static final String SHOW_LOGIN_FIRST = "isShowLoginFirst";
    private static final String ON_DEMAND_CATEGORY_KEY = "isShowOnDemandCategories";
    private static final String EXTRA_AD_KEY = "showExtraAds";
    private static final String IS_REVERSED_KEY = "reverseSchedule";
    /**
     * Package-private, like shouldPreloadAd, so other classes in this package can refer to it.
     */
    static final String AD_PRELOADING_KEY = "shouldPreloadAd";
    private static final String DETAILED_TERMS_KEY = "subscriptionTermsDetailed";
    private static final String PERSONALIZED_KEY = "isPersonalizedMode";
    private static final String KEY_NUM_COLUMS = "numOfColumns";
    private static final String CURRENT_TO_HEROES_KEY = "includeCurrentToHeroes";
    private static final String KEY_USE_EXOPLAYER = "shouldUseExoPlayer";
    private static final String KEY_TILES_MARGIN = "homeTileMargin";
    private static final String HERO_STRETCHED_KEY = "isStretchedStationImage";
    private static final boolean DEFAULT_USE_EXOPLAYER = false;
    /**
     * Default for the tile margin flag before the column check in setJSONObject narrows it.
     */
    private static final boolean DEFAULT_TILE_MARGIN_ENABLED = true;

    private static final String KEY_MESSAGE = "message";
    static final String KEY_MESSAGE_TITLE = "title";
    static final String KEY_MESSAGE_SOURCE = "source";
    static final String KEY_MESSAGE_OPERATION = "operation";
    static final String KEY_MESSAGE_LINK = "URL";
    private static final String STATION_INFO_KEY = "stationInfo";
    private static final String IS_WHITE_BACKGROUND_KEY = "isWhiteBackground";
    private static final String KEY_HAS_ADS_LIMITATION = "isLimitedAdsCount";

    /**
     * Defaults to 1 when the key is absent; only the value 3 allows tile margins.
     */
    protected int numOfColumns;

    public int getNumOfColumns() {
        return numOfColumns;
    }

    /**
     * Station models parsed from the station info, keyed by station ID.
     */
    protected Map<String, StationModel> stations;
    /**
     * Field for getting message.
     */
    private Map<String, String> message;
    private String pushSenderId;
    private String detailedTerms;
    private boolean isReversed;
    private boolean isChromecastOn;
    private boolean isPushEnabled;
    private boolean isWhiteBg;
    private boolean isNotificationFull;
    private boolean isPersonalizedMode;
    /**
     * show modal screen with login view first
     */
    private boolean isShowLoginFirst;

    /**
     * is show onDemand categories list
     */
    private boolean isOnDemandCategories;

    /**
     * Package-private; when true, isLimitedAdsCount reports true whatever the parsed ads-limit
     * flag says.
     */
    boolean shouldPreloadAd;
    private boolean currentToHeroes;
    private boolean shouldUseExoPlayer;
    private boolean tilesMarginEnabled;
    private boolean stretchedHero;
    private boolean isExtraAdAvailable;
    private boolean isLimitedAdsCount;


    /**
     * constructor
     *
     * @param object JSON object, used for parcing main model fields.
     */
    public PageFeatureModel(JSONObject object) throws JSONException {
        super(object);
    }

    /**
     * Leaves every field at its Java default, so stations and message are null and station lookups
     * return null, false or "".
     */
    public PageFeatureModel() {

    }

    protected PageFeatureModel(Parcel in) {
        super(in);
    }

    public boolean isPushEnabled() {
        return isPushEnabled;
    }

    public boolean isWhiteBg() {
        return isWhiteBg;
    }

    public String getPushSenderId() {
        return pushSenderId;
    }


    public boolean isNotificationFull() {
        return isNotificationFull;
    }


    public String getDetailedTerms() {
        return detailedTerms;
    }

    public boolean isPersonalizedMode() {
        return isPersonalizedMode;
    }

    /**
     * Package-private. The next setJSONObject call overwrites it with the parsed value, or with
     * false when the key is absent.
     */
    void setPersonalizedMode(boolean personalizedMode) {
        isPersonalizedMode = personalizedMode;
    }

    public boolean isShowLoginFirst() {
        return isShowLoginFirst;
    }

    public boolean isOnDemandCategories() {
        return isOnDemandCategories;
    }

    @Override
    protected String generateIdentifier() {
        // The identifier is the whole serialized JSON held by Model, so any change in the
        // configuration gives a new identifier.
        return _json.toString();
    }

    @Override
    public void setJSONObject(JSONObject object) throws JSONException {
        // Stations and message are assigned only when their JSON objects are present. If a later
        // call has no such object, the values from the earlier call stay in place.
        super.setJSONObject(object);

        JSONObject stationsJson = object.optJSONObject(STATION_INFO_KEY);
        if (stationsJson != null) {
            parseStations(stationsJson);
        }
        final JSONObject messageJson = object.optJSONObject(KEY_MESSAGE);
        if (messageJson != null) {
            message = new HashMap<>();
            for (final Iterator<String> iterator = messageJson.keys(); iterator.hasNext(); ) {
                final String key = iterator.next();
                // optString converts every value to a string, so nested objects or numbers are
                // stored as their text form.
                final String value = messageJson.optString(key);
                message.put(key, value);
            }
        }
        isPushEnabled = object.optBoolean(KEY_FEATURE_PUSH);
        pushSenderId = object.optString(KEY_PUSH_SENDER_ID);
        isWhiteBg = object.optBoolean(IS_WHITE_BACKGROUND_KEY, false);
        isNotificationFull = object.optBoolean(KEY_FEATURE_NOTIFICATION_FULL, false);
        numOfColumns = object.optInt(KEY_NUM_COLUMS, 1);
        tilesMarginEnabled = object.optBoolean(KEY_TILES_MARGIN, DEFAULT_TILE_MARGIN_ENABLED);
        // Example: with 3 columns and homeTileMargin absent, the default true gives true. With 2
        // columns the result is false even if homeTileMargin is true.
        tilesMarginEnabled = numOfColumns == 3 && tilesMarginEnabled;
        shouldUseExoPlayer = object.optBoolean(KEY_USE_EXOPLAYER, DEFAULT_USE_EXOPLAYER);
        isChromecastOn = object.optBoolean(KEY_CHROMECAST, false);
        isExtraAdAvailable = object.optBoolean(EXTRA_AD_KEY, false);
        isReversed = object.optBoolean(IS_REVERSED_KEY, false);
        isPersonalizedMode = object.optBoolean(PERSONALIZED_KEY, false);
        detailedTerms = object.optString(DETAILED_TERMS_KEY);
        isShowLoginFirst = object.optBoolean(SHOW_LOGIN_FIRST, false);
        // With no default given, optBoolean returns false when the key is absent.
        isOnDemandCategories = object.optBoolean(ON_DEMAND_CATEGORY_KEY);
        // Unlike the other flags, this one defaults to true when the key is absent.
        isLimitedAdsCount = object.optBoolean(KEY_HAS_ADS_LIMITATION, true);
        currentToHeroes = object.optBoolean(CURRENT_TO_HEROES_KEY, false);
        stretchedHero = object.optBoolean(HERO_STRETCHED_KEY, false);
    }

    /**
     * getting station model by sid key ID.
     * @param key station ID, or GLOBAL_PAGES_KEY in the full radio app
     */
    public StationModel getStation(String key) {
        // Returns null when no stations were parsed or the key is not in the map.
        return stations != null ? stations.get(key) : null;
    }

    public PageModel getPageModel(PageModel.Type type) {
        // The station's PagesModel is looked up again on each call, so a change of current station
        // is picked up at once.
        return getPagesModel() != null ? getPagesModel().getPage(type) : null;
    }

    public PageModel getPageModel(PageModel.Type type, String subKey) {
        return getPagesModel() != null ? getPagesModel().getPage(type, subKey) : null;
    }

    /**
     * In the full radio app every lookup uses GLOBAL_PAGES_KEY instead of the current station ID,
     * matching how parseStations stores that app's stations.
     */
    public PagesModel getPagesModel() {
        // The current station is read at call time, not when the JSON was parsed.
        String currentStationId = SollavoDataStore.getInstance().getCurrentStationId();
        if (AppConfigDataStore.getInstance().isFullSollavoRadioApp()) {
            currentStationId = GLOBAL_PAGES_KEY;
        }
        StationModel stationModel = getStation(currentStationId);
        return stationModel != null ? stationModel.getPagesModel() : null;
    }

    public String getMessageTitle() {
        return getMessageParam(KEY_MESSAGE_TITLE);
    }

    /*
    * getting redirect URL from the message
    * */
    public String getRedirectUrl() {
        return getMessageParam(KEY_MESSAGE_LINK);
    }

    public String getMessageSource() {
        return getMessageParam(KEY_MESSAGE_SOURCE);
    }

    public String getMessageOperation() {
        return getMessageParam(KEY_MESSAGE_OPERATION);
    }

    public boolean isMessageExists() {
        return message != null;
    }

    /**
     * A new map replaces any earlier one, so stations from a previous parse are dropped. In the
     * full radio app, each entry is registered with AppConfigDataStore under its own key but
     * stored here under GLOBAL_PAGES_KEY. Later entries therefore replace earlier ones: with
     * stations "a" and "b", both are registered, yet the map keeps only the one iterated last.
     * Otherwise entries keep their own keys, and values that are not JSON objects are skipped.
     */
    protected void parseStations(JSONObject stationsJson) throws JSONException {
        stations = new HashMap<>();
        for (Iterator<String> iterator = stationsJson.keys(); iterator.hasNext(); ) {
            final String key = iterator.next();
            final JSONObject stationJson = stationsJson.optJSONObject(key);

            if (AppConfigDataStore.getInstance().isFullSollavoRadioApp()) {
                StationModel stationModel = new StationModel(stationJson);
                AppConfigDataStore.getInstance().setNewStation(key, stationModel.getStationName(), stationModel.getStationLogoUrl());
                stations.put(GLOBAL_PAGES_KEY, stationModel);
            } else if (stationJson != null) {
                final StationModel station = new StationModel(stationJson);
                stations.put(key, station);
            }
        }
    }

    /**
     * Null both when there is no message and when the message lacks the key.
     */
    private String getMessageParam(String key) {
        if (message != null) {
            return message.get(key);
        }
        return null;
    }

    public boolean getShouldUseExoPlayer() {
        return shouldUseExoPlayer;
    }

    /*
    * check, if Chromecast is enabled
    * */
    public boolean isChromecastOn() {
        return isChromecastOn;
    }

    public boolean isExtraAdAvailable() {
        return isExtraAdAvailable;
    }

    public boolean isReversed() {
        return isReversed;
    }

    /**
     * Falls back to an empty string, not null, when the current station is not in the map; the
     * next two methods do the same.
     */
    public String getOnDemandshareText() {
        String currentStationId = SollavoDataStore.getInstance().getCurrentStationId();
        if (AppConfigDataStore.getInstance().isFullSollavoRadioApp()) {
            currentStationId = GLOBAL_PAGES_KEY;
        }
        StationModel stationModel = getStation(currentStationId);
        return stationModel != null ? stationModel.getOnDemandShareText() : "";
    }

    public String getTwitterShareText() {
        String currentStationId = SollavoDataStore.getInstance().getCurrentStationId();
        if (AppConfigDataStore.getInstance().isFullSollavoRadioApp()) {
            currentStationId = GLOBAL_PAGES_KEY;
        }
        StationModel stationModel = getStation(currentStationId);
        return stationModel != null ? stationModel.getTwitterShareText() : "";
    }

    public String getSectionsRequestId() {
        String currentStationId = SollavoDataStore.getInstance().getCurrentStationId();
        if (AppConfigDataStore.getInstance().isFullSollavoRadioApp()) {
            currentStationId = GLOBAL_PAGES_KEY;
        }
        StationModel stationModel = getStation(currentStationId);
        return stationModel != null ? stationModel.getSectionsRequestId() : "";
    }

    public boolean isLimitedAdsCount() {
        // Example: with isLimitedAdsCount false in JSON but shouldPreloadAd set, this returns
        // true.
        return isLimitedAdsCount || shouldPreloadAd;
    }

    public boolean isFavoriteShowsEnabled() {
        PagesModel pagesModel = getPagesModel();
        if (pagesModel == null) {
            return false;
        }
        // The page parameter must be a Boolean when present; a missing parameter, or a missing
        // pages model, gives false. isFavoriteSongsEnabled follows the same rule with the "songs"
        // key.
        Object object = pagesModel.getParam(PageModel.Type.FAVORITES, "shows");
        return object != null && (boolean) object;
    }

    public boolean isFavoriteSongsEnabled() {
        PagesModel pagesModel = getPagesModel();
        if (pagesModel == null) {
            return false;
        }
        Object object = pagesModel.getParam(PageModel.Type.FAVORITES, "songs");
        return object != null && (boolean) object;
    }

    public boolean isPlaylistEnabled() {
        String currentStationId = SollavoDataStore.getInstance().getCurrentStationId();
        if (AppConfigDataStore.getInstance().isFullSollavoRadioApp()) {
            currentStationId = GLOBAL_PAGES_KEY;
        }
        StationModel stationModel = getStation(currentStationId);
        return stationModel != null && stationModel.isPlaylistEnabled();
    }

    public boolean isRemindersEnabled() {
        Log.d("BJ", "isRemindersEnabled");
        // True as soon as the current station's pages define a reminders page, whatever its
        // content.
        return getPageModel(PageModel.Type.REMINDERS) != null;
    }

    public boolean isCurrentToHeroes() {
        return currentToHeroes;
    }

    /**
     * @return true if tile margins are enabled and numOfColumns == 3
     */
    public boolean getUseTileMargin(){
        // Already combines the JSON flag with the three-column check made in setJSONObject.
        return tilesMarginEnabled;
    }

    /**
     * @return true if hero banner is set as stretched
     */
    public boolean isStretchedHero() {
        return stretchedHero;
    }

}
