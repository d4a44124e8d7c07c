package com.sollavo.core.clients;

import com.bralevio.v2.rc.R;
import com.sollavo.core.models.StationModel;
import com.sollavo.core.utils.SollavoApplication;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * How this build of the app is set up: a single station's app, or the full radio app that lists
 * every station of the client features.
 */
public class AppConfigDataStore {
    private static AppConfigDataStore instance;

    /**
     * Station id to {name, logo URL}; insertion order kept.
     */
    private final Map<String, String[]> stations = new LinkedHashMap<>();

    public static synchronized AppConfigDataStore getInstance() {
        if (instance == null) {
            instance = new AppConfigDataStore();
        }
        return instance;
    }

    public boolean isFullSollavoRadioApp() {
        // Read from resources on each call, so the build's resources decide.
        return SollavoApplication.getAppContext().getResources().getBoolean(R.bool.is_full_radio_app);
    }

    /**
     * The build's applet: which partner's variant of the app this is ("" for none).
     */
    public String getAppletID() {
        return SollavoApplication.getAppContext().getString(R.string.applet_id);
    }

    public boolean isGalatzApp() {
        return "GALATZ".equals(getAppletID());
    }

    /**
     * The current station's logo: the full app's own, else the station's from the client features.
     */
    public String getStationLogoUrl() {
        String[] station = stations.get(SollavoDataStore.getInstance().getCurrentStationId());
        if (station != null) {
            // Index 1 is the logo, as setNewStation stores name then logo.
            return station[1];
        }
        StationModel current = SollavoDataStore.getInstance().getCurrentStationInfo();
        // Null when the station is in neither source.
        return current != null ? current.getStationLogoUrl() : null;
    }

    /**
     * Keeps a station of the full radio app: its name and logo.
     */
    public void setNewStation(String stationId, String stationName, String logoUrl) {
        // A second call for the same id replaces the entry.
        stations.put(stationId, new String[]{stationName, logoUrl});
    }
}
