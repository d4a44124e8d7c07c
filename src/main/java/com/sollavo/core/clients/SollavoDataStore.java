/*
 * Holds the last model the server returned for each kind of request, in one app-wide instance.
 * Each fetch method builds a request, mostly for the station getCurrentStationId picks at that
 * moment, and hands it to send with a notification name. On success, store files the model in the
 * field that the name selects, and the inherited notifyFetched tells the listeners; on failure,
 * notifyFailed passes the error on. The getters return whatever was last stored, so they stay null
 * until the first answer arrives. Posts live in a map keyed by their notification name, with one
 * entry per type and source.
 */
package com.sollavo.core.clients;

import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.ClientModel;
import com.sollavo.core.models.FeedModel;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PageFeatureModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongsModel;
import com.sollavo.core.models.StationModel;
import com.sollavo.core.models.home.TilesFeedModel;
import com.sollavo.core.requests.CurrentShowRequest;
import com.sollavo.core.requests.FeaturesRequest;
import com.sollavo.core.requests.ModelRequest;
import com.sollavo.core.requests.PostsRequest;
import com.sollavo.core.requests.home.FeedRequest;
import com.sollavo.core.requests.home.TilesFeedRequest;
import com.sollavo.v2.common.PreferenceSettings;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's models from the server: the client features, the current station's page features,
 * tiles feed, legacy feed and show, and the posts per type and source. Each fetch tells the listeners
 * registered under its notification name.
 */
public class SollavoDataStore extends DataStore {
    /**
     * These fixed names both route a model in store and name the listeners' channel. None of them
     * contains POSTS_NOTIFICATION, so they never collide with a posts name.
     */
    public static final String CLIENT_FEATURES_NOTIFICATION = "CLIENT_FEATURES_NOTIFICATION";
    public static final String PAGE_FEATURES_NOTIFICATION = "PAGE_FEATURES_NOTIFICATION";
    public static final String TILES_FEED_NOTIFICATION = "TILES_FEED_NOTIFICATION";
    public static final String FEED_NOTIFICATION = "FEED_NOTIFICATION";
    public static final String CURRENT_SHOW_NOTIFICATION = "CURRENT_SHOW_NOTIFICATION";
    /**
     * This is the middle part of every posts notification name; see getPostsNotificationName.
     */
    private static final String POSTS_NOTIFICATION = "_POSTS_NOTIFICATION";
    // the store has no filter: pages append theirs, "null" when they have none
    private static final String NO_FILTER = "null";

    /**
     * getInstance creates it lazily, and it is never replaced once set.
     */
    private static SollavoDataStore instance;

    private ClientFeaturesModel clientFeatures;
    private PageFeatureModel pageFeatures;
    private TilesFeedModel tilesFeed;
    private FeedModel feed;
    private ShowModel currentShow;
    /**
     * Keyed by getPostsNotificationName, so each type and source pair holds at most one list, and
     * each newer answer replaces it.
     */
    private final Map<String, PostsModel> posts = new HashMap<>();

    /**
     * The method is synchronized, so concurrent first calls cannot create two stores. The getters
     * and fetches below take no lock.
     */
    public static synchronized SollavoDataStore getInstance() {
        if (instance == null) {
            instance = new SollavoDataStore();
        }
        return instance;
    }

    public ClientFeaturesModel getClientFeatures() {
        return clientFeatures;
    }

    public PageFeatureModel getPageFeatures() {
        return pageFeatures;
    }

    /**
     * The client features' layout flags, which the home screen reads.
     */
    public PageFeatureModel getFeaturesModel() {
        // Returns the same object as getClientFeatures, typed as its PageFeatureModel parent. It
        // is not the pageFeatures that fetchPageFeatures fills.
        return clientFeatures;
    }

    public TilesFeedModel getTilesFeed() {
        return tilesFeed;
    }

    public FeedModel getFeed() {
        return feed;
    }

    public ShowModel getCurrentShow() {
        return currentShow;
    }

    public void setCurrentShow(ShowModel show) {
        // The next successful fetchCurrentShow overwrites this value again.
        currentShow = show;
    }

    /**
     * The songs of the show on air, as its answer gives them.
     */
    public SongsModel getPlayingSongs() {
        // Builds a new SongsModel from the show's JSON on every call, so changes to the result are
        // not kept. Returns null until a show is stored, or when the show has no JSON.
        return currentShow != null && currentShow.getJSON() != null ? new SongsModel(currentShow.getJSON()) : null;
    }

    /**
     * The full radio app keeps its station under PageFeatureModel.GLOBAL_PAGES_KEY.
     */
    public StationModel getCurrentStationInfo() {
        // The key depends on the kind of app. For example, a single-station app with station id
        // "s1" looks up "s1", while the full radio app ignores the station id. The result is null
        // while the client features are missing.
        String key = AppConfigDataStore.getInstance().isFullSollavoRadioApp() ? PageFeatureModel.GLOBAL_PAGES_KEY : getCurrentStationId();
        return clientFeatures != null ? clientFeatures.getStation(key) : null;
    }

    public String getCurrentStationName() {
        StationModel station = getCurrentStationInfo();
        return station != null ? station.getStationName() : null;
    }

    public boolean isChromecastEnabled() {
        return clientFeatures != null && clientFeatures.isChromecastOn();
    }

    /**
     * The station the user picked, else the first station of the client features.
     */
    public String getCurrentStationId() {
        String stationId = PreferenceSettings.getInstance().getCurrentStationId();
        // The stored choice wins. The fallback applies only when nothing was picked and the client
        // features have arrived, so the result can be null before then.
        if (stationId == null && clientFeatures != null) {
            JSONObject stations = clientFeatures.getJSON().optJSONObject("stationInfo");
            // Takes the first key that the stationInfo object's iterator yields. An empty or
            // missing stationInfo leaves the id null.
            if (stations != null && stations.keys().hasNext()) {
                stationId = stations.keys().next();
            }
        }
        return stationId;
    }

    public void setCurrentStationId(String stationId) {
        // Only the saved preference changes. The cached features, feeds and show stay those of the
        // previous station until they are fetched again.
        PreferenceSettings.getInstance().setCurrentStationId(stationId);
    }

    /**
     * @param fetchIfMissing fetch the client features when they are not here yet
     */
    public ClientModel getClientModel(boolean fetchIfMissing) {
        // The fetch answers later, so this call returns null even when it starts one. Listeners of
        // CLIENT_FEATURES_NOTIFICATION learn when a later call can succeed.
        if (clientFeatures == null) {
            if (fetchIfMissing) {
                fetchClientFeatures();
            }
            return null;
        }
        return new ClientModel(clientFeatures.getClientId());
    }

    public void fetchClientFeatures() {
        // Passes no station, unlike fetchPageFeatures, which asks with the current station id.
        send(new FeaturesRequest(null), CLIENT_FEATURES_NOTIFICATION);
    }

    public void fetchPageFeatures() {
        // Each of these fetches reads the station id when it is called. A fetch started before
        // setCurrentStationId still answers for the old station.
        send(new FeaturesRequest(getCurrentStationId()), PAGE_FEATURES_NOTIFICATION);
    }

    public void fetchTilesFeed() {
        send(new TilesFeedRequest(getCurrentStationId()), TILES_FEED_NOTIFICATION);
    }

    public void fetchFeed() {
        send(new FeedRequest(getCurrentStationId()), FEED_NOTIFICATION);
    }

    public void fetchCurrentShow() {
        send(new CurrentShowRequest(getCurrentStationId()), CURRENT_SHOW_NOTIFICATION);
    }

    public static String getPostsNotificationName(PostsModel.Type type, String source) {
        // For example, type PODCASTS with source "abc" gives "PODCASTS_POSTS_NOTIFICATIONabcnull".
        // A null source becomes the text null. Listeners must register under exactly this string.
        return type.name() + POSTS_NOTIFICATION + source + NO_FILTER;
    }

    /**
     * The cached posts (empty until they arrive); they are fetched when missing or on refresh,
     * and the listeners of getPostsNotificationName are told.
     */
    public PostsModel getPosts(PostsModel.Type type, String source, boolean refresh) {
        String notificationName = getPostsNotificationName(type, source);
        PostsModel cached = posts.get(notificationName);
        // A refresh still returns the old list at once; the new list reaches the cache and the
        // listeners later.
        if (cached == null || refresh) {
            send(new PostsRequest(type, source), notificationName);
        }
        // The empty PostsModel is not cached, so callers get a new one on each call until the
        // first answer lands.
        return cached != null ? cached : new PostsModel();
    }

    private void send(ModelRequest request, final String notificationName) {
        request.send(new ModelRequest.ResponseHandler() {
            @Override
            public void onFailure(ModelRequest request, Throwable error, String content) {
                // A failure leaves the cached model as it was.
                notifyFailed(notificationName, error);
            }

            @Override
            public void onSuccess(ModelRequest request, Model model) {
                // The model is stored before listeners are told, so a listener that calls a getter
                // already sees the new model.
                store(notificationName, model);
                notifyFetched(notificationName, model);
            }
        });
    }

    private void store(String notificationName, Model model) {
        // The cast must match the name. A request sent under a fixed name has to answer with that
        // name's class, or the cast throws ClassCastException.
        switch (notificationName) {
            case CLIENT_FEATURES_NOTIFICATION:
                clientFeatures = (ClientFeaturesModel) model;
                break;
            case PAGE_FEATURES_NOTIFICATION:
                pageFeatures = (PageFeatureModel) model;
                break;
            case TILES_FEED_NOTIFICATION:
                tilesFeed = (TilesFeedModel) model;
                break;
            case FEED_NOTIFICATION:
                feed = (FeedModel) model;
                break;
            case CURRENT_SHOW_NOTIFICATION:
                currentShow = (ShowModel) model;
                break;
            // Every other name is a posts name, since only getPosts sends under one.
            default:
                posts.put(notificationName, (PostsModel) model);
        }
    }
}
