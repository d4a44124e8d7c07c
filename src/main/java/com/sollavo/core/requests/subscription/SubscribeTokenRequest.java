/*
 * Sends a purchase token and account email as a "purchasedItem" request. createModel returns null,
 * so no model is built from the reply.
 */
package com.sollavo.core.requests.subscription;

import com.sollavo.core.models.Model;
import com.sollavo.core.requests.ModelRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class SubscribeTokenRequest extends ModelRequest {
    private static final String TOKEN_KEY = "token";
    private static final String USER_ENAIL_KEY = "accountEmail";
    private String token;
    private String userEmail;

    public SubscribeTokenRequest(String token, String userEmail) {
        this.token = token;
        this.userEmail = userEmail;
    }

    @Override
    public ModelRequest copyFresh() {
        // Builds a new request from the same token and email.
        return new SubscribeTokenRequest(token, userEmail);
    }

    @Override
    protected String getRequestType() {
        return "purchasedItem";
    }

    @Override
    protected JSONObject getRequestArguments() {
        JSONObject args = new JSONObject();

        try {
            // org.json's put removes the key when the value is null, so a null token or email is
            // left out.
            args.put(TOKEN_KEY, token);
            args.put(USER_ENAIL_KEY, userEmail);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return args;
    }

    @Override
    public Model createModel(final JSONObject json) throws JSONException {
        return null;
    }
}
