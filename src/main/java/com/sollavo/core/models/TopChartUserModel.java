/*
 * Holds the current user's chart summary (level, level message, profile image, name, monthly and
 * total listening time) together with a list of other chart users. Both are read from one JSON
 * object. Each element of the users array becomes a ChartUserModel, so this model owns the list
 * that screens read through getChartUsersList.
 */
package com.sollavo.core.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.sollavo.core.utils.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Top Chart User Model
 */

public class TopChartUserModel extends Model {

    private static final String CURRENT_LEVEL_KEY = "currentLevel";
    private static final String CURRENT_LEVEL_MESSAGE_KEY = "currentLevelMessage";
    private static final String PROFILE_IMAGE_KEY = "profileImage";
    private static final String USER_FULL_NAME_KEY = "userFullName";
    private static final String MONTHLY_LISTETNING_TIME_KEY = "monthlyListeningTime";
    private static final String TOTAL_LISTENING_TIME_KEY = "totalListeningTime";
    private static final String USERS_KEY = "users";


    private int currentLevel;

    private String currentLevelMessage;
    private String profileImage;
    private String userFullName;
    private String monthlyListeningTime;
    private String totalListeningTime;
    /**
     * Created on the first setJSONObject call and never cleared, so each later call appends to the
     * entries already there.
     */
    private ArrayList<ChartUserModel> chartUsersList;

    @Override
    protected String generateIdentifier() {
        // The parts are joined with no separator. Example: level 2, name "Ann" and time "10h" give
        // "2Ann10h".
        return currentLevel + userFullName + totalListeningTime;
    }

    @Override
    public void setJSONObject(JSONObject object) throws JSONException {
        super.setJSONObject(object);

        if(chartUsersList == null)
            chartUsersList = new ArrayList<>();

        currentLevel = object.optInt(CURRENT_LEVEL_KEY);
        currentLevelMessage = object.optString(CURRENT_LEVEL_MESSAGE_KEY);
        profileImage = object.optString(PROFILE_IMAGE_KEY);
        userFullName = object.optString(USER_FULL_NAME_KEY);
        monthlyListeningTime = object.optString(MONTHLY_LISTETNING_TIME_KEY);
        totalListeningTime = object.optString(TOTAL_LISTENING_TIME_KEY);

        JSONArray usersJson = object.optJSONArray(USERS_KEY);
        // A missing or empty users array adds nothing. Elements that are not JSON objects are
        // skipped, so the list can be shorter than the array.
        if(usersJson != null && usersJson.length() > 0){
            for(int i = 0; i < usersJson.length(); i++){
                JSONObject user = usersJson.optJSONObject(i);
                if(user != null){
                    // The ChartUserModel constructor can throw JSONException, which then stops the
                    // loop and leaves the users added so far in the list.
                    chartUsersList.add(new ChartUserModel(user));
                }

            }
        }

        Logger.logD("Something odd is happening");
    }

    public static final Parcelable.Creator<TopChartUserModel> CREATOR = new Parcelable.Creator<TopChartUserModel>() {
        @Override
        public TopChartUserModel createFromParcel(Parcel source) {
            return new TopChartUserModel(source);
        }

        @Override
        public TopChartUserModel[] newArray(int size) {
            return new TopChartUserModel[size];
        }
    };


    public TopChartUserModel(JSONObject object) throws JSONException {
        super(object);
    }

    /**
     * Private; instances are rebuilt from a Parcel only through CREATOR.
     */
    private TopChartUserModel(Parcel in) {
        super(in);
    }

    public ArrayList<ChartUserModel> getChartUsersList() {
        // Returns the field itself, so changes made by callers affect this model's list.
        return chartUsersList;
    }

    public int getCurrentLevel() {
        return currentLevel;
    }

    public String getCurrentLevelMessage() {
        return currentLevelMessage;
    }

    public String getMonthlyListeningTime() {
        return monthlyListeningTime;
    }

    public String getProfileImage() {
        return profileImage;
    }

    public String getTotalListeningTime() {
        return totalListeningTime;
    }

    public String getUserFullName() {
        return userFullName;
    }


}
