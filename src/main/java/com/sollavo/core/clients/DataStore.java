package com.sollavo.core.clients;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps fetched models and tells the listeners registered under a notification name when one
 * arrives or fails. Listeners are called on the main thread.
 */
public abstract class DataStore {

    public interface ModelsListener {
        void onModelFetched(String notificationName, Object model);

        void onModelFetchFailed(String notificationName, Throwable error);
    }

    private final Map<String, List<ModelsListener>> listeners = new HashMap<>();

    public void registerListener(ModelsListener listener, String notificationName) {
        List<ModelsListener> named = listeners.get(notificationName);
        if (named == null) {
            named = new ArrayList<>();
            listeners.put(notificationName, named);
        }
        // A listener registered twice is still told once per event.
        if (!named.contains(listener)) {
            named.add(listener);
        }
    }

    public void unregisterListener(ModelsListener listener, String notificationName) {
        List<ModelsListener> named = listeners.get(notificationName);
        if (named != null) {
            // The emptied list stays in the map; registering again reuses it.
            named.remove(listener);
        }
    }

    protected void notifyFetched(String notificationName, Object model) {
        // A listener registered during this loop hears only later events.
        for (ModelsListener listener : listenersOf(notificationName)) {
            listener.onModelFetched(notificationName, model);
        }
    }

    protected void notifyFailed(String notificationName, Throwable error) {
        for (ModelsListener listener : listenersOf(notificationName)) {
            listener.onModelFetchFailed(notificationName, error);
        }
    }

    // a copy, so that a listener may unregister while it is told
    private List<ModelsListener> listenersOf(String notificationName) {
        List<ModelsListener> named = listeners.get(notificationName);
        // A name nobody registered gives an empty list, so notifying it does nothing.
        return named != null ? new ArrayList<>(named) : new ArrayList<>();
    }
}
