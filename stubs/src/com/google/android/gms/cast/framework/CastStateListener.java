// Stand-in for the Google Cast SDK interface of this name, written for this app with only the
// members the app calls.
package com.google.android.gms.cast.framework;

public interface CastStateListener {
    void onCastStateChanged(int newState);
}
