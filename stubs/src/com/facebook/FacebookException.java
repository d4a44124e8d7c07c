// Stand-in for the Facebook SDK class of this name, written for this app with only the members the
// app calls.
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
