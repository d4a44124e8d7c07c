package com.sollavo.core.utils.analytics;

import com.sollavo.core.utils.Logger;

/**
 * The app's analytics events: each is written to the app's log under its event name.
 */
public final class AnalyticsHelper {

    private AnalyticsHelper() {
    }

    private static void logEvent(String name, Object value) {
        Logger.logD("Analytics: " + name + (value != null ? " = " + value : ""));
    }

    public static void shoutoutRecordClick(Object state) {
        logEvent("shoutout_record_click", state);
    }

    public static void shoutoutPlayRevertClick(Object state) {
        logEvent("shoutout_play_revert_click", state);
    }

    public static void shoutoutEditDoneClick(Object state) {
        logEvent("shoutout_edit_done_click", state);
    }

    public static void shoutoutSendItemClick() {
        logEvent("shoutout_send_item_click", null);
    }
}
