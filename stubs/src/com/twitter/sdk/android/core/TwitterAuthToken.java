// Stand-in for the Twitter Kit class of this name, written for this app with only the members the
// app calls: an OAuth 1.0a access token and its secret.
package com.twitter.sdk.android.core;

public final class TwitterAuthToken {
    public final String token;
    public final String secret;

    public TwitterAuthToken(String token, String secret) {
        this.token = token;
        this.secret = secret;
    }
}
