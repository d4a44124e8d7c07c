// Stand-in for the Google Play services class of this name, written for this app with only the
// members the app calls.
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;

    /**
     * Private here; the real class has public constructors taking a status code.
     */
    private ConnectionResult() {
    }
}
