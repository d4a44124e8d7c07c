// Stand-in for the Facebook SDK class of this name, written for this app with only the members the
// app calls. Sign-in services are not rebuilt: the /me request answers, on the main thread, the
// requested fields of the stand-in's plain test account for the token's user.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public final class GraphRequest {
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }

    public Bundle getParameters() {
        return parameters;
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                JSONObject account = new JSONObject()
                        .put("id", accessToken.getUserId())
                        .put("first_name", "Test")
                        .put("last_name", "Listener")
                        .put("email", "facebook.listener@example.com")
                        .put("picture", new JSONObject().put("data", new JSONObject().put("url", "http://localhost/img/facebook-" + accessToken.getUserId() + ".png")));
                JSONObject me = new JSONObject();
                // Without a fields parameter only id is given here; the Graph API also returns
                // name.
                for (String field : parameters.getString("fields", "id").split(",")) {
                    String name = field.trim();
                    if (account.has(name)) me.put(name, account.get(name));
                }
                callback.onCompleted(me, new GraphResponse(this));
            } catch (JSONException e) {
                throw new FacebookException(e.toString());
            }
        });
    }
}
