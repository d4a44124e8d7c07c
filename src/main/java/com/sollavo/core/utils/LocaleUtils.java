/*
 * Wraps GameLocalization in one lazily built instance on the application context. Its getString
 * overloads pass numeric ids and keys straight to it.
 */
package com.sollavo.core.utils;

import android.content.Context;

import com.bralevio.rc.games.utils.GameLocalization;

/**
 * The app's translations of "::key" texts; any other text stands as it is.
 */
public class LocaleUtils extends GameLocalization {
    private static LocaleUtils instance;

    private LocaleUtils(Context context) {
        super(context);
    }

    /**
     * Synchronized so that only one instance is built; it needs SollavoApplication.onCreate to
     * have run first.
     */
    public static synchronized LocaleUtils getInstance() {
        if (instance == null) {
            instance = new LocaleUtils(SollavoApplication.getAppContext());
        }
        return instance;
    }

    public String getString(int stringId) {
        return getLocalizedString(stringId);
    }

    public String getString(String key) {
        return getLocalizedString(key);
    }
}
