// Stand-in for the Google Mobile Ads SDK class of this name, written for this app with only the
// members the app calls: why an ad request failed (the real one also carries a ResponseInfo).
package com.google.android.gms.ads;

public final class LoadAdError extends AdError {
    /** Stand-in only: the real constructor also takes a ResponseInfo, which this stand-in lacks. */
    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }
}
