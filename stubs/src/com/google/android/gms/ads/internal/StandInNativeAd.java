// Stand-in only, not part of the Google Mobile Ads SDK: the native ad an AdLoader delivers, with
// a headline, a body and a solid-colour icon. Tests may build one directly (e.g. with an empty
// headline). Bound to a NativeAdView it reports one impression (when the view is attached to a
// window) and a click per tap on an asset view to the loader's AdListener.
package com.google.android.gms.ads.internal;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.nativead.NativeAd;

public final class StandInNativeAd extends NativeAd {
    public static final String BODY = "A plain stand-in ad";
    private static final int[] ICON_COLOURS = {0xFF1E88E5, 0xFF43A047, 0xFFE53935, 0xFFFB8C00};

    private final String headline;
    private final String body;
    private final Image icon;
    private final AdListener adListener;
    private boolean impressionReported;
    private volatile boolean destroyed;

    public StandInNativeAd(String headline, String body, Image icon, AdListener adListener) {
        this.headline = headline;
        this.body = body;
        this.icon = icon;
        this.adListener = adListener;
    }

    /** The next served ad: "Sollavo ad N", BODY, and icon colour N. */
    public static StandInNativeAd next(AdListener adListener) {
        int number = StandInAds.nextAdNumber();
        Image icon = new ColorImage(ICON_COLOURS[(number - 1) % ICON_COLOURS.length],
                Uri.parse("https://ads.stand-in.invalid/icon/" + number + ".png"));
        return new StandInNativeAd("Sollavo ad " + number, BODY, icon, adListener);
    }

    @Override
    public String getHeadline() {
        return headline;
    }

    @Override
    public String getBody() {
        return body;
    }

    @Override
    public Image getIcon() {
        return icon;
    }

    @Override
    public void destroy() {
        destroyed = true;
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    /** The bound view is on screen: onAdImpression, once per ad. */
    public void reportImpression() {
        synchronized (this) {
            if (impressionReported || destroyed) {
                return;
            }
            impressionReported = true;
        }
        if (adListener != null) {
            StandInAds.post(adListener::onAdImpression);
        }
    }

    /** A tap on a registered asset view: onAdClicked. */
    public void reportClick() {
        if (adListener != null && !destroyed) {
            StandInAds.post(adListener::onAdClicked);
        }
    }

    /** An icon whose drawable is a solid colour. */
    public static final class ColorImage extends NativeAd.Image {
        private final ColorDrawable drawable;
        private final Uri uri;

        public ColorImage(int colour, Uri uri) {
            this.drawable = new ColorDrawable(colour);
            this.uri = uri;
        }

        @Override
        public Drawable getDrawable() {
            return drawable;
        }

        @Override
        public Uri getUri() {
            return uri;
        }

        @Override
        public double getScale() {
            // Always 1 in this stub; the real image reports its own scale.
            return 1.0;
        }
    }
}
