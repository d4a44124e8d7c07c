// Stand-in for the Facebook SDK class of this name, written for this app with only the members the
// app calls.
package com.facebook;

/**
 * Unlike the SDK, there is no abstract onCurrentProfileChanged, so profile changes never reach it.
 */
public abstract class ProfileTracker {
    private boolean tracking = true;

    public boolean isTracking() {
        return tracking;
    }

    public void stopTracking() {
        tracking = false;
    }
}
