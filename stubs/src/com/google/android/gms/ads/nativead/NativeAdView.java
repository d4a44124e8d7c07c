// Stand-in for the Google Mobile Ads SDK class of this name, written for this app with only the
// members the app calls, plus one stand-in-only getter. A FrameLayout usable as the root of a
// layout: the app fills its asset views, registers them (setHeadlineView, ...) and then calls
// setNativeAd. Like the real view, a registered asset view's tap is the ad's click (the loader's
// AdListener.onAdClicked) and the ad's single impression (onAdImpression) is recorded once the
// view with its ad is attached to a window.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.internal.StandInNativeAd;

public final class NativeAdView extends FrameLayout {
    private View headlineView;
    private View bodyView;
    private View iconView;
    private NativeAd nativeAd;

    public NativeAdView(Context context) {
        super(context);
    }

    public NativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NativeAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public View getHeadlineView() {
        return headlineView;
    }

    public void setHeadlineView(View view) {
        headlineView = view;
    }

    public View getBodyView() {
        return bodyView;
    }

    public void setBodyView(View view) {
        bodyView = view;
    }

    public View getIconView() {
        return iconView;
    }

    public void setIconView(View view) {
        iconView = view;
    }

    /** Binds the ad to this view and the asset views registered so far. */
    public void setNativeAd(NativeAd ad) {
        nativeAd = ad;
        OnClickListener click = ad instanceof StandInNativeAd
                ? v -> ((StandInNativeAd) ad).reportClick() : null;
        for (View asset : new View[] {headlineView, bodyView, iconView}) {
            if (asset != null) {
                asset.setOnClickListener(click);
            }
        }
        if (isAttachedToWindow()) {
            reportImpression();
        }
    }

    /** Stand-in only: the ad last bound with setNativeAd, or null (also after destroy). */
    public NativeAd getBoundNativeAd() {
        return nativeAd;
    }

    /** Unbinds the ad; its asset views no longer report clicks. */
    public void destroy() {
        for (View asset : new View[] {headlineView, bodyView, iconView}) {
            if (asset != null) {
                asset.setOnClickListener(null);
                asset.setClickable(false);
            }
        }
        nativeAd = null;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        reportImpression();
    }

    private void reportImpression() {
        if (nativeAd instanceof StandInNativeAd) {
            ((StandInNativeAd) nativeAd).reportImpression();
        }
    }
}
