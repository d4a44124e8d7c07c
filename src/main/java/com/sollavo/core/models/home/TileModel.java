/*
 * Models one home-screen tile, filled from a JSON entry whose fields sit mostly under a nested
 * "item" object. Raw strings for the type and view type are kept, then mapped to the Type and
 * ViewType enums when read. Display helpers combine fields with fallbacks: cover to image,
 * thumbnail to image, name to a localized per-type title. The time string is parsed lazily into a
 * cached Calendar that feeds the relative-date titles of social tiles. Station, broadcaster and
 * description values are set only through setters, never from JSON.
 */
package com.sollavo.core.models.home;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.sollavo.core.models.Model;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.utils.DateHelper;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.car.CarHelper;
import com.bralevio.v2.rc.R;

import java.util.Calendar;
import java.util.EnumSet;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class TileModel extends Model {

    public enum ViewType {
        INTERNAL("internal"),
        EXTERNAL("external");

        String key;

        ViewType(String key) {
            this.key = key;
        }

        /**
         * Matching is exact and case-sensitive; null, empty or unrecognized input yields INTERNAL,
         * so a tile without the key displays internally.
         */
        public static ViewType typeFromString(String s) {
            for (ViewType t : ViewType.values()) {
                if(t.key.equals(s)) {
                    return t;
                }
            }
            return INTERNAL;
        }

        public String getKey() {
            return key;
        }
    }

    /**
     * Each constant pairs its JSON key with a string resource used by getTileTitle; TWITTER and
     * TWITTER_NEWS share one title resource, and UNKNOWN reuses the story title.
     */
    public enum Type {
        STORY("story", R.string.tile_title_story),
        VIDEO("video", R.string.tile_title_video),
        TWITTER("twitter", R.string.tile_title_twitter),
        TWITTER_NEWS("twitter_news", R.string.tile_title_twitter),
        FACEBOOK("facebook", R.string.tile_title_facebook),
        LISTEN_AGAIN("listen-again", R.string.tile_title_listen),
        LAUNCH_APP("launchapp", R.string.tile_title_launch_app),
        PODCAST("podcast", R.string.tile_title_podcast),
        INSTAGRAM("Instagram", R.string.tile_title_instagram),
        STREAM("livestream", R.string.tile_title_streams),
        PRIVATE_COLLECTION("private-collection", R.string.tile_title_private_collection),
        PAGE_LINK("pagelink", R.string.tile_title_page_link),
        WEB("webView", R.string.tile_title_web_link),
        SOUNDCLOUD("soundcloud", R.string.tile_title_soundcloud),
        NEWS_ARTICLE("news_article", R.string.tile_title_news_article),
        ON_DEMAND("ondemandstream", R.string.tile_title_on_demands),
        CUSTOM("custom", R.string.tile_title_custom),
        SEE_MORE("see_more", R.string.see_more_title),
        BROADCASTER("broadcaster", R.string.tile_title_broadcaster),
        UNKNOWN("unknown", R.string.tile_title_story);

        public final String stringValue;
        int titleResId;

        Type(String s, int titleRes) {
            this.titleResId = titleRes;
            this.stringValue = s;
        }

        public String getKey() {
            return stringValue;
        }

        /**
         * Case-sensitive exact match, so "instagram" in lowercase falls through to UNKNOWN while
         * "Instagram" matches; null also yields UNKNOWN.
         */
        public static Type typeForString(String s) {
            for (Type t : Type.values()) {
                if(t.stringValue.equals(s)) {
                    return t;
                }
            }
            return UNKNOWN;
        }
    }

    /**
     * Default for maxShowTime when the JSON omits maxTimeToShow: three hours, i.e. 10,800,000 ms.
     */
    private static final long DEF_MAX_TIME = TimeUnit.HOURS.toMillis(3);
    private static final String TILE_ID_KEY = "id";
    private static final String TILE_TYPE_KEY = "type";
    private static final String TILE_TITLE_KEY = "title";
    private static final String TILE_NAME_KEY = "name";
    private static final String TILE_ITEM_KEY = "item";
    private static final String TILE_SUBTITLE_KEY = "subtitle";
    private static final String TILE_TIME_KEY = "time";
    private static final String TILE_IMAGE_URL_KEY = "imageUrl";
    private static final String TILE_COVER_IMAGE_KEY = "coverUrl";
    private static final String TILE_IMAGE_WIDTH_KEY = "imageWidth";
    private static final String TILE_IMAGE_HEIGHT_KEY = "imageHeight";
    private static final String TILE_CLICK_URL_KEY = "clickUrl";
    private static final String SUMMARY_KEY = "summary";
    private static final String TILE_SHOW_KEY = "show";
    private static final String TILE_THUMB_URL = "thumbnailUrl";
    private static final String TILE_THUMB_HEIGHT = "thumbnailHeight";
    private static final String TILE_THUMB_WIDTH = "thumbnailWidth";
    private static final String TILE_PAGE_KEY = "page";
    private static final String TILE_MAX_TIME_KEY = "maxTimeToShow";
    private static final String TILE_PACKAGENAME_KEY = "packageName";
    private static final String TILE_ENDLESS_KEY = "endless";
    private static final String TILE_SOURCE_KEY = "source";
    private static final String INTERNAL_VIEW_KEY = "internalView";
    private static final String SOURCE_URL_KEY = "sourceUrl";

    private String packageName;
    private String id;
    private String type;
    private String source;
    private String title;
    private String name;
    private String subtitle;
    private String time;
    private String imageUrl;
    private String coverUrl;
    private String thumbnailUrl;
    private double thumbnailWidth;
    private double thumbnailHeight;
    private double imageWidth;
    private double imageHeight;
    private String newsFeedId;
    private String _summary;
    private String clickUrl;

    private boolean endless;
    /**
     * stationId, broadcasterId and relatedStationId start as empty strings rather than null
     * because setJSONObject never assigns them; only the setters do.
     */
    private String stationId = "";
    private String broadcasterId = "";

    private String page;

    private long maxShowTime;
    private ShowModel showModel;
    private String relatedStationId = "";

    /**
     * Cache for getCalendar; filled on first call and never reset afterwards.
     */
    private Calendar calendar;
    private String tileDescription = "";

    ViewType displayingType;
    String sourceUrl;

    public Calendar getCalendar() {
        // Parsing happens once; a null time leaves the cache null so the method returns null, and
        // a parse failure falls back to the current moment and caches that instead.
        if (calendar == null && getTime() != null) {
            try {
                calendar = DateHelper.calendar(getTime());
            } catch (Exception ex) {
                ex.printStackTrace();
                calendar = Calendar.getInstance();
            }
        }

        return calendar;
    }

    public String getCoverUrl() {
        // TextUtils.isEmpty treats both null and "" as missing, so either falls back to imageUrl.
        return TextUtils.isEmpty(coverUrl) ? imageUrl : coverUrl;
    }

    public PageModel.Type getPageType() {
        return PageModel.Type.fromKey(page);
    }

    /**
     * For the social types the post text lives in title, so it is shown as the subtitle, while
     * getTileTitle shows a relative date in the title slot.
     */
    public String getTileSubtitle() {
        Type type = getType();
        switch (type) {
            case TWITTER:
            case FACEBOOK:
            case INSTAGRAM:
                return getTitle();
            default:
                return getSubtitle();
        }
    }

    public String getTileTitle(Context context) {
        // A non-empty name from the JSON overrides every per-type title below.
        if (!TextUtils.isEmpty(name))
            return name;
        Type type = getType();
        // The resource string is resolved through the context first and then passed to
        // LocaleUtils, whose result is used for every branch except STORY.
        String translatedTitle = LocaleUtils.getInstance().getString(context.getString(type.titleResId));
        switch (type) {
            case TWITTER:
            case FACEBOOK:
            case INSTAGRAM:
                // Relative date from the cached Calendar with hour resolution, limited by
                // getMaxShowTime (three hours unless the JSON overrides it); translatedTitle is
                // passed along as well.
                return DateHelper.relativeDate(getCalendar(), DateUtils.HOUR_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE, getMaxShowTime(), translatedTitle);
            case STORY:
                return getTitle();
            default:
                // A localized title beginning with "::" produces an empty title.
                return translatedTitle.startsWith("::") ? "" : translatedTitle;
        }
    }

    public Type getType() {
        return Type.typeForString(type);
    }

    /**
     * With the car feature available every tile passes; otherwise the eight listed types are
     * rejected, and all others, UNKNOWN included, pass.
     */
    public boolean isValid() {
        if (CarHelper.INSTANCE.isFeatureAvailable()) {
            return true;
        } else {
            Type type = getType();
            return !EnumSet
                    .of(Type.STORY, Type.VIDEO, Type.TWITTER, Type.TWITTER_NEWS, Type.FACEBOOK,
                            Type.LAUNCH_APP, Type.INSTAGRAM, Type.NEWS_ARTICLE).contains(type);
        }
    }

    @Override
    public void setJSONObject(JSONObject json) throws JSONException {
        super.setJSONObject(json);
        // getJSONObject throws JSONException if "item" is absent or not an object, so parsing
        // stops before any tile field below is assigned.
        JSONObject tile = json.getJSONObject(TILE_ITEM_KEY);

        // The tile id comes from the outer object, while newsFeedId further down reads "id" from
        // the inner item; the two can differ.
        id = nullifyIfNull(json.optString(TILE_ID_KEY, ""));
        type = nullifyIfNull(tile.optString(TILE_TYPE_KEY, ""));
        title = nullifyIfNull(tile.optString(TILE_TITLE_KEY, ""));
        // Missing "endless" counts as true; the value is also copied into the show model below.
        endless = tile.optBoolean(TILE_ENDLESS_KEY, true);
        name = nullifyIfNull(tile.optString(TILE_NAME_KEY, ""));
        subtitle = nullifyIfNull(tile.optString(TILE_SUBTITLE_KEY, ""));
        // When nullifyIfNull yields null for the subtitle, the title is used in its place.
        if (subtitle == null) {
            subtitle = title;
        }
        time = nullifyIfNull(tile.optString(TILE_TIME_KEY, ""));
        imageUrl = nullifyIfNull(tile.optString(TILE_IMAGE_URL_KEY));
        coverUrl = nullifyIfNull(tile.optString(TILE_COVER_IMAGE_KEY));
        // Missing dimensions become 0, which the ratio and thumbnail getters treat as unknown.
        imageWidth = tile.optDouble(TILE_IMAGE_WIDTH_KEY, 0);
        imageHeight = tile.optDouble(TILE_IMAGE_HEIGHT_KEY, 0);
        clickUrl = nullifyIfNull(tile.optString(TILE_CLICK_URL_KEY, ""));
        newsFeedId = nullifyIfNull(tile.optString(TILE_ID_KEY, ""));
        _summary = nullifyIfNull(tile.optString(SUMMARY_KEY, ""));
        thumbnailUrl = nullifyIfNull(tile.optString(TILE_THUMB_URL, ""));
        thumbnailHeight = tile.optDouble(TILE_THUMB_HEIGHT, 0);
        thumbnailWidth = tile.optDouble(TILE_THUMB_WIDTH, 0);
        maxShowTime = tile.optLong(TILE_MAX_TIME_KEY, DEF_MAX_TIME);
        // page, source and sourceUrl skip nullifyIfNull, so a missing key leaves "" from optString
        // rather than null.
        page = tile.optString(TILE_PAGE_KEY, "");
        source = tile.optString(TILE_SOURCE_KEY, "");
        displayingType = ViewType.typeFromString(tile.optString(INTERNAL_VIEW_KEY));
        sourceUrl = tile.optString(SOURCE_URL_KEY);


        JSONObject show = tile.optJSONObject(TILE_SHOW_KEY);

        if (show != null) {
            showModel = new ShowModel(show);
            // Compares the raw type string with "livestream", so only an exact match marks the
            // show as live.
            showModel.setIsLive(Type.STREAM.stringValue.equals(type));
            showModel.setEndless(endless);
        }

        packageName = nullifyIfNull(tile.optString(TILE_PACKAGENAME_KEY, ""));
    }

    public void setType(Type type) {
        // Stores the enum's JSON key, so getType maps it back to the same constant.
        this.type = type.stringValue;
    }

    public TileModel() {
    }

    public TileModel(JSONObject json) throws JSONException {
        super(json);
    }

    private TileModel(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<TileModel> CREATOR = new Parcelable.Creator<TileModel>() {
        public TileModel createFromParcel(Parcel in) {
            return new TileModel(in);
        }

        public TileModel[] newArray(int size) {
            return new TileModel[size];
        }
    };

    @Override
    protected String generateIdentifier() {
        // The outer JSON "id" serves as the model identifier.
        return id;
    }

    public String getBroadcasterId() {
        return broadcasterId;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public String getId() {
        return id;
    }

    public int getImageHeight() {
        // Truncates toward zero, e.g. 799.9 becomes 799.
        return (int) imageHeight;
    }

    public double getImageRatio(double def) {
        // Both sides must be non-zero; e.g. 1200 by 800 gives 1.5, while a missing height returns
        // def.
        return imageWidth != 0 && imageHeight != 0 ? imageWidth / imageHeight : def;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public int getImageWidth() {
        return (int) imageWidth;
    }

    public long getMaxShowTime() {
        return maxShowTime;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getRelatedStationId() {
        return relatedStationId;
    }

    public ShowModel getShow() {
        return showModel;
    }

    public String getSource() {
        return source;
    }

    public String getSourceUrl() {
        return sourceUrl;
    }

    public String getStationId() {
        return stationId;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getSummary() {
        return _summary;
    }

    public double getThumbnailHeight() {
        // A zero thumbnail height falls back to the full image height; getThumbnailWidth mirrors
        // this for the width.
        return thumbnailHeight != 0 ? thumbnailHeight : imageHeight;
    }

    public double getThumbnailRatio(double def) {
        // Unlike the thumbnail size getters, this ratio does not fall back to the image
        // dimensions: either thumbnail side at 0 returns def.
        return thumbnailWidth != 0 && thumbnailHeight != 0 ? thumbnailWidth / thumbnailHeight
                : def;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getThumbnailUrlOrDefault() {
        // Checks only for null, so an empty thumbnail string is returned as is rather than
        // replaced by imageUrl.
        if (thumbnailUrl != null) {
            return thumbnailUrl;
        } else {
            return imageUrl;
        }
    }

    public String getTileDescription() {
        return tileDescription;
    }

    public String getTileName() {
        // The raw name, which may be null, without the localized fallback that getTileTitle
        // applies.
        return name;
    }

    public String getTime() {
        return time;
    }

    public String getTitle() {
        return title;
    }

    public ViewType getViewType() {
        // Set from "internalView" by setJSONObject and INTERNAL when that key is absent; no setter
        // exists.
        return displayingType;
    }

    public double getThumbnailWidth() {
        return thumbnailWidth != 0 ? thumbnailWidth : imageWidth;
    }

    public boolean isEndless() {
        return endless;
    }

    public void setBroadcasterId(String broadcasterId) {
        this.broadcasterId = broadcasterId;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setRelatedStationId(String relatedStationId) {
        this.relatedStationId = relatedStationId;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setStationId(String stationId) {
        this.stationId = stationId;
    }

    public void setTileDescription(String description) {
        // Stored as given; the field starts as "" until this is called.
        tileDescription = description;
    }

    public void setTitle(String title) {
        // Replacing the title does not update subtitle, which setJSONObject copied from title only
        // when the subtitle was missing.
        this.title = title;
    }

    public int visualIndex;
}
