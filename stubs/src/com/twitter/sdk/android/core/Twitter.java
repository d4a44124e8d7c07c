// Stand-in for the Twitter Kit class of this name, written for this app with only the members the
// app calls: it keeps the configuration; getInstance fails until initialize was called, as the
// real SDK does.
package com.twitter.sdk.android.core;

public final class Twitter {
    private static volatile Twitter instance;
    private final TwitterAuthConfig authConfig;

    private Twitter(TwitterAuthConfig authConfig) {
        this.authConfig = authConfig;
    }

    public static void initialize(TwitterConfig config) {
        instance = new Twitter(config.authConfig);
    }

    public static Twitter getInstance() {
        if (instance == null) throw new IllegalStateException("Must initialize Twitter before using getInstance()");
        return instance;
    }

    public TwitterAuthConfig getAuthConfig() {
        return authConfig;
    }
}
