package com.sollavo.core.requests;

import com.sollavo.core.models.Model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers an account or signs it in: its sign-in type, email, token (the password for email),
 * names, picture and, for email, the account action ("register" or "login"). The server answers
 * an error when it refuses the account; no model is built from the reply.
 */
public class RegistrationRequest extends ModelRequest {
    private final JSONObject account;

    public RegistrationRequest(JSONObject account) {
        // The account object is held, not rebuilt; changes to it before the first send reach the
        // params.
        this.account = account;
    }

    @Override
    protected String getRequestType() {
        return "register";
    }

    @Override
    protected JSONObject getRequestArguments() {
        // Sent as args unchanged; a null account becomes an empty args object.
        return account;
    }

    @Override
    public Model createModel(final JSONObject json) throws JSONException {
        // Success carries a null model; a refused account reaches onFailure instead.
        return null;
    }

    @Override
    public ModelRequest copyFresh() {
        return new RegistrationRequest(account);
    }
}
