/*
 * Reads the installed version name and checks for a connected Wi-Fi network, both through the
 * context that SollavoApplication supplies.
 */
package com.sollavo.core.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Small helpers about the app and the device.
 */
public final class Utils {

    private Utils() {
    }

    public static String getVersionName() {
        Context context = SollavoApplication.getAppContext();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package name gives an empty string instead of an exception.
            return "";
        }
    }

    public static boolean areWeWifi() {
        ConnectivityManager connectivityManager = (ConnectivityManager) SollavoApplication.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivityManager.getActiveNetworkInfo();
        // All three checks must hold, so a connected network of any type other than Wi-Fi gives
        // false.
        return network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
