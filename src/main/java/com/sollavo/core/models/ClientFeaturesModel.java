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

    private String clientId;

    public ClientFeaturesModel(JSONObject object) throws JSONException {
        super(object);
    }

    protected ClientFeaturesModel(Parcel in) {
        super(in);
    }

    @Override
    public void setJSONObject(JSONObject object) throws JSONException {
        super.setJSONObject(object);
        clientId = nullifyIfNull(object.optString(CLIENT_ID_KEY));
        shouldPreloadAd = object.optBoolean(AD_PRELOADING_KEY);
    }

    public String getClientId() {
        return clientId;
    }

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
