// Stand-in for the Google Mobile Ads SDK interface of this name, written for this app with only the
// members the app calls: one ad network adapter's initialization state.
package com.google.android.gms.ads.initialization;

public interface AdapterStatus {
    State getInitializationState();

    String getDescription();

    int getLatency();

    enum State {
        NOT_READY,
        READY
    }
}
