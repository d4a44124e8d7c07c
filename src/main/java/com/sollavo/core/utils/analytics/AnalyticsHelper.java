/*
 * Each public method maps a user action to a fixed category and action and passes a label to
 * event. event writes all three as one debug line, and nothing else is sent.
 */
package com.sollavo.core.utils.analytics;

import com.sollavo.core.utils.Logger;

/**
 * The app's user-action events. No analytics service is had here: each event goes to the log.
 */
public final class AnalyticsHelper {

    private AnalyticsHelper() {
    }

    /**
     * The parts are joined with +, so a null label prints as "null". For example,
     * ondemandItemSelected(3) logs "Analytics: ondemand / item-selected / 3".
     */
    private static void event(String category, String action, Object label) {
        Logger.logD("Analytics: " + category + " / " + action + " / " + label);
    }

    public static void ondemandItemSelected(int position) {
        event("ondemand", "item-selected", position);
    }

    public static void recentShowsItemSelected(int position) {
        event("recent-shows", "item-selected", position);
    }

    public static void searchSearch(String page) {
        event("search", "search", page);
    }

    public static void reportClosePost() {
        event("post", "close", null);
    }

    public static void refreshContentEvent(Class<?> page) {
        // Only the simple class name is logged, for example "ExpandedPlayerActivity"; a null page
        // throws.
        event("refresh", "pull-to-refresh", page.getSimpleName());
    }

    public static void shoutoutRecordClick(Object state) {
        event("shoutout", "record-click", state);
    }

    public static void shoutoutPlayRevertClick(Object state) {
        event("shoutout", "play-revert-click", state);
    }

    public static void shoutoutEditDoneClick(Object state) {
        event("shoutout", "edit-done-click", state);
    }

    public static void shoutoutSendItemClick() {
        event("shoutout", "send-item-click", null);
    }
}
