/*
 * In onCreate it stores itself in a static field and registers for activity lifecycle callbacks,
 * then starts Fresco and AdsManager. The static accessors read that field, so getAppContext works
 * only after onCreate. isAppBackground relies on a count of started activities.
 */
package com.sollavo.core.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.sollavo.core.ui.ads.AdsManager;

/**
 * The app's Application: starts the image and ad libraries, hands out the app's context and
 * tells whether any screen is showing.
 */
public class SollavoApplication extends Application implements Application.ActivityLifecycleCallbacks {
    private static SollavoApplication instance;

    /**
     * Raised in onActivityStarted and lowered in onActivityStopped; zero means no activity is
     * started.
     */
    private int startedActivities;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Registered before the libraries start, so every activity started afterwards is counted.
        registerActivityLifecycleCallbacks(this);
        Fresco.initialize(this);
        AdsManager.initialize(this);
    }

    public static Context getAppContext() {
        // Throws NullPointerException if called before onCreate has set instance.
        return instance.getApplicationContext();
    }

    public static boolean isAppBackground() {
        // Before onCreate has run, the app counts as in the background.
        return instance == null || instance.startedActivities == 0;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivities--;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
