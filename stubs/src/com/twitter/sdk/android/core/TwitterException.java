// Stand-in for the Twitter Kit class of this name, written for this app with only the members the
// app calls.
package com.twitter.sdk.android.core;

public class TwitterException extends RuntimeException {
    public TwitterException(String message) {
        super(message);
    }
}
