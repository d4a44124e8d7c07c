// Stand-in for the Twitter Kit class of this name, written for this app with only the members the
// app calls.
package com.twitter.sdk.android.core;

public class Result<T> {
    public final T data;

    public Result(T data) {
        this.data = data;
    }
}
