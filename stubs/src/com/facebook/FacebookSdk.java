// Stand-in for the Facebook SDK class of this name, written for this app with only the members the
// app calls: it keeps the application id it is given and says whether it was initialised.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static volatile String applicationId;
    private static volatile boolean initialized;

    private FacebookSdk() {
    }

    public static void setApplicationId(String id) {
        applicationId = id;
        // Unlike the SDK, setting an id undoes initialisation here.
        initialized = false;
    }

    public static String getApplicationId() {
        return applicationId;
    }

    public static void sdkInitialize(Context context) {
        if (applicationId == null || applicationId.isEmpty()) {
            throw new FacebookException("A valid Facebook app id must be set before initializing the SDK");
        }
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
