// Stand-in for the Google Play services class of this name, written for this app with only the
// members the app calls. The callback is delivered on the main thread once the result is known.
package com.google.android.gms.common.api;

public abstract class PendingResult<R extends Result> {
    public abstract void setResultCallback(ResultCallback<? super R> callback);
}
