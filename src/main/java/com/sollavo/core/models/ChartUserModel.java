/*
 * Holds one entry of a listening chart: the user's position, badge level, profile image, full name
 * and total listening time, read from a JSON object. Instances can be built from JSON or from a
 * Parcel through CREATOR.
 */
package com.sollavo.core.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Chart User Model
 */

public class ChartUserModel extends Model {

    private static final String CHART_USER_POSITION_KEY = "position";
    private static final String USER_BADGE_LEVEL_KEY = "badgeLevel";

    private static final String PROFILE_IMAGE_KEY = "profileImage";
    private static final String USER_FULL_NAME_KEY = "userFullName";
    private static final String TOTAL_LISTENING_TIME_KEY = "totalListeningTime";


    private int position;
    private int badgeLevel;

    private String profileImage;
    private String userFullName;
    private String totalListeningTime;

    /**
     * constructor
     * @param object JSON object, used for parcing main model fields.
     */
    public ChartUserModel(JSONObject object) throws JSONException {
        // Model receives the JSON object; the fields of this class are filled only in the
        // setJSONObject override below.
        super(object);
    }

    @Override
    protected String generateIdentifier() {
        // Identifier is built by string concatenation, with the fields kept apart by "/".
        return position + "/" + badgeLevel + "/" + userFullName + "/" + totalListeningTime;
    }

    @Override
    public void setJSONObject(JSONObject object) throws JSONException {
        super.setJSONObject(object);

        // Missing keys give 0 for the two numbers and an empty string for the three strings, so no
        // field is left null after this call.
        position = object.optInt(CHART_USER_POSITION_KEY);
        badgeLevel = object.optInt(USER_BADGE_LEVEL_KEY);

        profileImage = object.optString(PROFILE_IMAGE_KEY);
        userFullName = object.optString(USER_FULL_NAME_KEY);
        totalListeningTime = object.optString(TOTAL_LISTENING_TIME_KEY);

    }

    /**
     * Rebuilds instances through the Parcel constructor, which only hands the parcel to Model.
     */
    public static final Parcelable.Creator<ChartUserModel> CREATOR = new Parcelable.Creator<ChartUserModel>() {
        @Override
        public ChartUserModel createFromParcel(Parcel source) {
            return new ChartUserModel(source);
        }

        @Override
        public ChartUserModel[] newArray(int size) {
            return new ChartUserModel[size];
        }
    };

    public ChartUserModel(Parcel parcel){
        super(parcel);

    }


    public int getBadgeLevel() {
        return badgeLevel;
    }

    public int getPosition() {
        return position;
    }

    public String getProfileImage() {
        return profileImage;
    }

    /**
     * Kept as the raw string from JSON; no unit or number parsing is done here.
     */
    public String getTotalListeningTime() {
        return totalListeningTime;
    }

    public String getUserFullName() {
        return userFullName;
    }



}
