/*
 * Turns each playback action into a one-off "playLog" request. sendPlaybleLog builds a
 * PlayLogRequest from the action, stream URL, show name and live flag, then sends it and reads no
 * reply. The singleton holds no other state, and getInstance does not keep the Context passed to
 * it.
 */
package com.sollavo.v2.utils;

import android.content.Context;

import com.sollavo.core.models.Model;
import com.sollavo.core.requests.ModelRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the user's playback actions to the server's play log.
 */
public class ServerLogHelper {
    private static ServerLogHelper instance;

    public enum PlayAction {
        ACTION_PLAY,
        ACTION_PAUSE,
        ACTION_RESUME,
        ACTION_STOP,
        ACTION_NEXT,
        ACTION_PREVIOUS
    }

    private ServerLogHelper() {
    }

    public static synchronized ServerLogHelper getInstance(Context context) {
        if (instance == null) {
            instance = new ServerLogHelper();
        }
        return instance;
    }

    public void sendPlaybleLog(PlayAction action, String streamUrl, String showName, boolean isLiveEndless) {
        new PlayLogRequest(action, streamUrl, showName, isLiveEndless).send();
    }

    private static class PlayLogRequest extends ModelRequest {
        private final PlayAction action;
        private final String streamUrl;
        private final String showName;
        private final boolean isLiveEndless;

        PlayLogRequest(PlayAction action, String streamUrl, String showName, boolean isLiveEndless) {
            this.action = action;
            this.streamUrl = streamUrl;
            this.showName = showName;
            this.isLiveEndless = isLiveEndless;
        }

        @Override
        protected String getRequestType() {
            return "playLog";
        }

        @Override
        protected JSONObject getRequestArguments() {
            JSONObject args = new JSONObject();
            try {
                args.put("action", action.name());
                // putOpt leaves the key out when the value is null, so a missing URL or show name
                // is absent from the arguments rather than sent as null.
                args.putOpt("streamUrl", streamUrl);
                args.putOpt("showName", showName);
                args.put("isLive", isLiveEndless);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return args;
        }

        @Override
        public Model createModel(JSONObject json) {
            // No model is built, since nothing reads the reply.
            return null;
        }

        @Override
        public ModelRequest copyFresh() {
            // Builds a new request from the same four values, so a copy sends exactly the same
            // arguments.
            return new PlayLogRequest(action, streamUrl, showName, isLiveEndless);
        }
    }
}
