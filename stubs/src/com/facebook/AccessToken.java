// Stand-in for the Facebook SDK class of this name, written for this app with only the members the
// app calls: the token of the stand-in's plain test account.
package com.facebook;

public final class AccessToken {
    private final String token;
    private final String userId;

    public AccessToken(String token, String userId) {
        this.token = token;
        this.userId = userId;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }
}
