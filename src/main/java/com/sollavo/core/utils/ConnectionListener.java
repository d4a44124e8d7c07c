/*
 * Reports whether the device has a connected active network. It works through one lazily built
 * instance that uses the application context.
 */
package com.sollavo.core.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device is online.
 */
public class ConnectionListener {
    private static ConnectionListener instance;

    private final ConnectivityManager connectivityManager;

    /**
     * Synchronized so that only one instance is built; it needs SollavoApplication.onCreate to
     * have run, because that supplies the context.
     */
    public static synchronized ConnectionListener getInstance() {
        if (instance == null) {
            instance = new ConnectionListener(SollavoApplication.getAppContext());
        }
        return instance;
    }

    public ConnectionListener(Context context) {
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public boolean checkConnection() {
        NetworkInfo network = connectivityManager.getActiveNetworkInfo();
        // No active network gives null, which counts as offline.
        return network != null && network.isConnected();
    }
}
