// Stand-in for the Facebook SDK class of this name, written for this app with only the members the
// app calls.
package com.facebook.login;

import com.facebook.AccessToken;

public final class LoginResult {
    private final AccessToken accessToken;

    /**
     * The real result also holds the granted and denied permissions; this stub keeps only the
     * token.
     */
    public LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}
