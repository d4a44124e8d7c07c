/*
 * Parses the client-wide features answer. The inherited page parsing runs first, then this class
 * reads the client id, the SDK and ad settings, the feature switches and the social keys from the
 * same JSON. The Model constructors call setJSONObject, so parsing happens during construction,
 * whether the model is built from JSON or from a Parcel. A second setJSONObject call parses
 * everything again.
 */
package com.sollavo.core.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The client features: the page features with this client's own id.
 */
public class ClientFeaturesModel extends PageFeatureModel {
    private static final String CLIENT_ID_KEY = "clientId";

    /**
     * None of these fields has an initialiser. The base constructor already sets them through
     * setJSONObject, and an initialiser would run afterwards and overwrite them.
     */
    private String clientId;
    private String applicationId;
    private String audioSdkKey;
    private boolean audioSDKAvailable;
    private boolean onDemandOnly;
    private boolean voiceEnabled;
    private boolean shoutoutEnabled;
    private AdsModel featureAds;
    private boolean playerItemsAvailable;
    private String facebookApplicationId;
    private String googleAppIdKey;
    private TwitterKeys twitterKeys;

    public ClientFeaturesModel(JSONObject object) throws JSONException {
        super(object);
    }

    /**
     * CREATOR uses this constructor. The base constructor reads the JSON string back and runs
     * setJSONObject, so every field is rebuilt.
     */
    protected ClientFeaturesModel(Parcel in) {
        super(in);
    }

    @Override
    public void setJSONObject(JSONObject object) throws JSONException {
        // This call must come first, because the parent sets the kept JSON and its page fields
        // before this class adds its own.
        super.setJSONObject(object);
        // An absent, empty or literal null id becomes null, and getClientModel then builds a
        // ClientModel with a null id.
        clientId = nullifyIfNull(object.optString(CLIENT_ID_KEY));
        // The flag is read here although it is not declared in this class. A missing key gives
        // false.
        shouldPreloadAd = object.optBoolean(AD_PRELOADING_KEY);
        // optString leaves absent text keys as empty strings rather than null, unlike the client
        // id.
        applicationId = object.optString("applicationId");
        audioSdkKey = object.optString("audioSdkKey");
        audioSDKAvailable = object.optBoolean("isAudioSDKAvailable");
        onDemandOnly = object.optBoolean("isOnDemandOnly");
        voiceEnabled = object.optBoolean("isVoiceEnabled");
        shoutoutEnabled = object.optBoolean("isShoutoutEnabled");
        JSONObject ads = object.optJSONObject("ads");
        // Without an ads object the client has no AdsModel, so getFeatureAds returns null.
        featureAds = ads != null ? new AdsModel(ads) : null;
        playerItemsAvailable = object.optBoolean("isPlayerItemsAvailable");
        facebookApplicationId = object.optString("facebookApplicationId");
        googleAppIdKey = object.optString("googleAppIdKey");
        // The keys object is always built, even when both keys are absent; it then holds two empty
        // strings.
        twitterKeys = new TwitterKeys(object.optString("twitterKey"), object.optString("twitterSecret"));
    }

    public String getClientId() {
        return clientId;
    }

    public AdsModel getFeatureAds() {
        return featureAds;
    }

    public boolean isShouldPreloadAd() {
        return shouldPreloadAd;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getAudioSdkKey() {
        return audioSdkKey;
    }

    public boolean isAudioSDKAvailable() {
        return audioSDKAvailable;
    }

    public boolean isOnDemandOnly() {
        return onDemandOnly;
    }

    /**
     * The full player may list the items of the page it was opened from.
     */
    public boolean isPlayerItemsAvailable() {
        return playerItemsAvailable;
    }

    public boolean isVoiceEnabled() {
        return voiceEnabled;
    }

    /**
     * Whether listeners may send the station a voice message.
     */
    public boolean isShoutoutEnabled() {
        return shoutoutEnabled;
    }

    public String getFacebookApplicationId() {
        return facebookApplicationId;
    }

    public String getGoogleAppIdKey() {
        return googleAppIdKey;
    }

    public TwitterKeys getTwitterKeys() {
        return twitterKeys;
    }

    /**
     * The app's Twitter consumer key and secret.
     */
    public static class TwitterKeys {
        private final String twitterKey;
        private final String twitterSecret;

        /**
         * The constructor is package-private, so only this package builds keys, here from the
         * features JSON.
         */
        TwitterKeys(String twitterKey, String twitterSecret) {
            this.twitterKey = twitterKey;
            this.twitterSecret = twitterSecret;
        }

        public String getTwitterKey() {
            return twitterKey;
        }

        public String getTwitterSecret() {
            return twitterSecret;
        }
    }

    /**
     * Parcelable requires this static CREATOR; it rebuilds the model through the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<ClientFeaturesModel> CREATOR = new Parcelable.Creator<ClientFeaturesModel>() {
        @Override
        public ClientFeaturesModel createFromParcel(Parcel source) {
            return new ClientFeaturesModel(source);
        }

        @Override
        public ClientFeaturesModel[] newArray(int size) {
            return new ClientFeaturesModel[size];
        }
    };
}
