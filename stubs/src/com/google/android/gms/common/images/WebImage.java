// Stand-in for the Google Play services class of this name, written for this app with only the
// members the app calls.
package com.google.android.gms.common.images;

import android.net.Uri;

public final class WebImage {
    private final Uri url;

    public WebImage(Uri url) {
        if (url == null) {
            throw new IllegalArgumentException("url cannot be null");
        }
        this.url = url;
    }

    public Uri getUrl() {
        return url;
    }
}
