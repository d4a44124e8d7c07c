package com.sollavo.core.clients;

import com.bralevio.v2.rc.R;
import com.sollavo.core.utils.SollavoApplication;

/**
 * The app's server: its base URL comes from the server_base_url setting.
 */
public class SollavoClient {

    /**
     * Whether the app has what its screens need from the server: the client features.
     */
    public enum ClientState {
        NO_FEATURES, READY
    }

    private SollavoClient() {
    }

    /**
     * READY only once a client features answer has been stored.
     */
    public static ClientState getState() {
        return SollavoDataStore.getInstance().getClientFeatures() != null ? ClientState.READY : ClientState.NO_FEATURES;
    }

    public static String getBaseUrl() {
        return SollavoApplication.getAppContext().getString(R.string.server_base_url);
    }

    /**
     * @param path a path that starts with "/"
     */
    public static String getAbsoluteUrl(String path) {
        return getBaseUrl() + path;
    }
}
