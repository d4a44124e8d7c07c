/*
 * Sends a JSON string as a Volley POST request and turns the reply into an object of the given
 * generic Type. The constructor builds the full URL and sets the retry policy. Volley then calls
 * getHeaders, getBodyContentType and getBody to build the request. When the reply arrives,
 * parseNetworkResponse decodes it, and deliverResponse or deliverError hands the result to the
 * caller's listeners, logging along the way.
 */
package com.garnovik.network;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.garnovik.GarnoVik;
import com.garnovik.GarnoVikConfig;
import com.garnovik.utils.GSONUtils;
import com.garnovik.utils.Logger;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class CustomGSONPostRequest<T> extends Request<T> {

    private final String mBody;
    private Response.Listener<T> listener;
    /**
     * Target type for GSONUtils.getObj; a Type rather than a Class, so generic types such as lists
     * can be described.
     */
    private Type tClass;
    /**
     * Keeps only the relative path the caller passed, not the full URL, so the log tags in
     * deliverResponse and parseNetworkResponse identify the endpoint.
     */
    private final String url;
    private GarnoVikConfig config;

    public CustomGSONPostRequest(String url, GarnoVikConfig config, String body, Type tClass, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        // The request URL is the reports' base URL (the app's garnovik_reports_url setting, read
        // by GarnoVik.init) with the caller's relative path appended, so url must not start with
        // a slash or carry its own host.
        super(Method.POST, GarnoVik.getReportsBaseUrl() + url, errorListener);
        this.mBody = body;
        this.tClass = tClass;
        this.listener = listener;
        this.url = url;
        this.config = config;
        // Volley's default timeout with one retry and a 1.0 backoff multiplier; a zero timeout
        // would wait for the server's answer forever.
        setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 1, 1.f));

        Logger.log(GarnoVik.getReportsBaseUrl() + url);
        Logger.log(body);
    }

    @Override
    public void deliverError(VolleyError error) {
        // The base class passes the error to the errorListener given to the constructor before it
        // is logged.
        super.deliverError(error);
        Logger.log(error.toString());
    }

    @Override
    protected void deliverResponse(T response) {
        Logger.log("KUSH"+url, response.toString());
        // Runs after parseNetworkResponse has returned success. A null parsed object would fail in
        // the toString call on the line above before it reaches the listener.
        listener.onResponse(response);
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        try {
            // If the encoding fails, or mBody is null and getBytes throws, the catch below
            // swallows the exception and Volley's base getBody result is sent instead.
            return mBody.getBytes("utf-8");
        } catch (Exception uee) {
            uee.printStackTrace();
        }
        return super.getBody();
    }

    /**
     * Overrides Volley's header hook and replaces any base headers with only these two, both read
     * from the config passed to the constructor.
     */
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("x-api-key", config.getApiKey());
        headers.put("x-package-name", config.getAppPackageName());
        return headers;
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the reply's Content-Type header.
            String json = new String(
                    response.data, HttpHeaderParser.parseCharset(response.headers)
            );
            Logger.log("KUSH"+url,  json);
            // Any exception while decoding or mapping to tClass turns into a Volley error carrying
            // only the exception message, so it reaches deliverError rather than the listener.
            return Response.success(
                    GSONUtils.getObj(json, tClass),
                    HttpHeaderParser.parseCacheHeaders(response)
            );
        } catch (Exception e) {
            return Response.error(new VolleyError(e.getMessage()));
        }
    }

    @Override
    public String getBodyContentType() {
        return "application/json";
    }
}
