/*
 * Sends a typed JSON request to the server and hands back a parsed model. A subclass names the
 * request type, supplies the arguments, parses the reply in createModel and makes an unsent copy
 * of itself with copyFresh. getRequestParams wraps the arguments with client and device details
 * and caches the result. send posts that body through the shared OkHttp client and moves each
 * outcome to the main thread before the handler sees it.
 */
package com.sollavo.core.requests;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.sollavo.core.clients.SollavoClient;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ClientModel;
import com.sollavo.core.models.Model;
import com.sollavo.core.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * A request to the app's server: POSTs its params, as JSON, to /api/{request type} and turns the
 * JSON answer into a model with createModel. The handler is called on the main thread.
 */
public abstract class ModelRequest {
    private static final String API_PATH = "/api/";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final OkHttpClient HTTP_CLIENT = new OkHttpClient();

    /**
     * This is null until getRequestParams first builds it. After that, each send of this object
     * posts the same body, even if the data store's client or station has changed since.
     */
    protected JSONObject _params;

    public ModelRequest() {
    }

    protected abstract String getRequestType();

    protected abstract JSONObject getRequestArguments();

    public abstract Model createModel(JSONObject json) throws JSONException;

    /**
     * Each implementation here returns a new instance with the same arguments. Its _params is
     * null, so its body is rebuilt from the current state.
     */
    public abstract ModelRequest copyFresh();

    /**
     * The type, the arguments and the client's details; kept until a subclass resets them.
     */
    protected JSONObject getRequestParams() {
        if (_params == null) {
            try {
                JSONObject params = new JSONObject();
                params.put("type", getRequestType());
                JSONObject args = getRequestArguments();
                params.put("args", args != null ? args : new JSONObject());
                ClientModel client = SollavoDataStore.getInstance().getClientModel(false);
                // With no client model yet, clientId is sent as an empty string. The top-level
                // stationId is the data store's current station and is separate from any station
                // id inside args.
                params.put("clientId", client != null ? client.getClientId() : "");
                params.put("stationId", SollavoDataStore.getInstance().getCurrentStationId());
                params.put("platform", "android");
                params.put("osVersion", Build.VERSION.RELEASE);
                params.put("device", Build.MODEL);
                _params = params;
            } catch (JSONException e) {
                // A failed build is not cached: an empty body is returned, and the next call tries
                // to build the params again.
                Logger.logE("ModelRequest: cannot build the params of " + getRequestType(), e);
                return new JSONObject();
            }
        }
        return _params;
    }

    public void send() {
        send(null);
    }

    public void send(final ResponseHandler handler) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        Request request = new Request.Builder()
                .url(SollavoClient.getAbsoluteUrl(API_PATH + getRequestType()))
                .post(RequestBody.create(getRequestParams().toString(), JSON))
                .build();
        // enqueue runs these callbacks on an OkHttp worker thread, which is why every result is
        // posted to mainHandler.
        HTTP_CLIENT.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.logE("ModelRequest: " + getRequestType() + " failed", e);
                mainHandler.post(() -> {
                    if (handler != null) handler.onFailure(ModelRequest.this, e, null);
                });
            }

            @Override
            public void onResponse(Call call, Response response) {
                String content = null;
                Model model = null;
                Throwable error = null;
                try {
                    // The body is read before the status check, so for a non-200 reply its text
                    // still reaches onFailure as content. createModel also runs here, off the main
                    // thread.
                    content = response.body().string();
                    if (response.code() == 200) {
                        model = createModel(new JSONObject(content));
                    } else {
                        error = new IOException("HTTP " + response.code() + " " + response.message());
                    }
                } catch (IOException | JSONException e) {
                    error = e;
                } finally {
                    // Closing in finally releases the response on every path, including a failed
                    // read or parse.
                    response.close();
                }
                final Model result = model;
                final Throwable failure = error;
                final String body = content;
                mainHandler.post(() -> {
                    // With no handler, as from send(), the request still runs and its result is
                    // dropped. A createModel that returns null leads to onSuccess with a null
                    // model.
                    if (handler == null) return;
                    if (failure != null) {
                        handler.onFailure(ModelRequest.this, failure, body);
                    } else {
                        handler.onSuccess(ModelRequest.this, result);
                    }
                });
            }
        });
    }

    public interface ResponseHandler {
        void onFailure(ModelRequest request, Throwable error, String content);

        void onSuccess(ModelRequest request, Model model);
    }
}
