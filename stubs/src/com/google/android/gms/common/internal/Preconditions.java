// Stand-in for the Google Play services class of this name, written for this app with only the
// member the other stand-in classes need: the main-thread check the real Cast SDK applies.
package com.google.android.gms.common.internal;

import android.os.Looper;

public final class Preconditions {
    private Preconditions() {
    }

    public static void checkMainThread(String errorMessage) {
        if (Looper.getMainLooper() != Looper.myLooper()) {
            throw new IllegalStateException(errorMessage);
        }
    }
}
