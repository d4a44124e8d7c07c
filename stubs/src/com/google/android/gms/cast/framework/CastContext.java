// Stand-in for the Google Cast SDK class of this name, written for this app with only the members
// the app calls. Like the real one it is created from the OptionsProvider named in the manifest
// meta-data OPTIONS_PROVIDER_CLASS_NAME and throws IllegalStateException when that is missing.
// The simulated receiver is always on the network, so the state starts at NOT_CONNECTED (the
// real SDK reports NO_DEVICES_AVAILABLE until route discovery finds a device).
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.google.android.gms.common.internal.Preconditions;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps one process-wide instance, built lazily from the OptionsProvider named in the manifest,
 * that holds the cast options, the single SessionManager and the cast state its listeners follow.
 */
public class CastContext {
    public static final String OPTIONS_PROVIDER_CLASS_NAME_KEY =
            "com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME";

    private static CastContext sharedInstance;

    private final CastOptions castOptions;
    private final SessionManager sessionManager;
    private final List<CastStateListener> castStateListeners = new CopyOnWriteArrayList<>();
    private int castState = CastState.NOT_CONNECTED;

    private CastContext(CastOptions castOptions) {
        this.castOptions = castOptions;
        this.sessionManager = new SessionManager(this);
    }

    public static CastContext getSharedInstance(Context context) {
        Preconditions.checkMainThread("Must be called from the main thread.");
        return obtain(context);
    }

    static synchronized CastContext obtain(Context context) {
        if (sharedInstance == null) {
            Context appContext = context.getApplicationContext() != null
                    ? context.getApplicationContext() : context;
            OptionsProvider provider = loadOptionsProvider(appContext);
            CastOptions options = provider.getCastOptions(appContext);
            if (options == null) {
                throw new IllegalStateException("OptionsProvider returned no CastOptions.");
            }
            // The additional session providers are requested but ignored in this stub, whereas the
            // real SDK registers them with its session manager.
            provider.getAdditionalSessionProviders(appContext);
            sharedInstance = new CastContext(options);
        }
        return sharedInstance;
    }

    static synchronized CastContext peek() {
        return sharedInstance;
    }

    /**
     * Not part of the public SDK: it drops the shared instance, so the next obtain reads the
     * manifest and builds the options again.
     */
    static synchronized void clear() {
        sharedInstance = null;
    }

    private static OptionsProvider loadOptionsProvider(Context context) {
        String className = null;
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            if (metaData != null) {
                className = metaData.getString(OPTIONS_PROVIDER_CLASS_NAME_KEY);
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Failed to initialize CastContext.", e);
        }
        if (className == null) {
            throw new IllegalStateException("The fully qualified name of the implementation of "
                    + "OptionsProvider must be provided as a metadata in the AndroidManifest.xml "
                    + "with key " + OPTIONS_PROVIDER_CLASS_NAME_KEY + ".");
        }
        try {
            return (OptionsProvider) Class.forName(className, true, CastContext.class.getClassLoader())
                    .getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new IllegalStateException("Failed to initialize CastContext.", e);
        }
    }

    public CastOptions getCastOptions() {
        return castOptions;
    }

    public SessionManager getSessionManager() {
        Preconditions.checkMainThread("Must be called from the main thread.");
        return sessionManager;
    }

    public int getCastState() {
        Preconditions.checkMainThread("Must be called from the main thread.");
        return castState;
    }

    public void addCastStateListener(CastStateListener listener) {
        Preconditions.checkMainThread("Must be called from the main thread.");
        if (listener == null) {
            throw new NullPointerException("listener");
        }
        castStateListeners.add(listener);
    }

    public void removeCastStateListener(CastStateListener listener) {
        Preconditions.checkMainThread("Must be called from the main thread.");
        castStateListeners.remove(listener);
    }

    SessionManager sessionManager() {
        return sessionManager;
    }

    /** Runs on the main thread; listeners hear only real changes. */
    void setCastState(int newState) {
        if (castState == newState) {
            return;
        }
        castState = newState;
        for (CastStateListener listener : castStateListeners) {
            listener.onCastStateChanged(newState);
        }
    }
}
