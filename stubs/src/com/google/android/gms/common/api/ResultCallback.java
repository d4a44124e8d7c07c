// Stand-in for the Google Play services interface of this name, written for this app with only
// the members the app calls.
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {
    void onResult(R result);
}
