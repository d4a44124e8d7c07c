package com.sollavo.v2.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

import com.facebook.drawee.view.SimpleDraweeView;

/**
 * An image whose height follows its width by a ratio (width / height), unless it is told to keep
 * the size its layout measures.
 */
public class RatioImageView extends SimpleDraweeView {
    /**
     * Stays 0 until setImageRatio, so no ratio applies before one is given.
     */
    private float imageRatio;
    private boolean useMeasuredDimension;

    public RatioImageView(Context context) {
        super(context);
    }

    public RatioImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageRatio(float imageRatio) {
        this.imageRatio = imageRatio;
        updateAspectRatio();
    }

    /**
     * The ratio is kept while this is true, and turning it off applies the last ratio again.
     */
    public void useMeasuredDimention(boolean useMeasuredDimension) {
        this.useMeasuredDimension = useMeasuredDimension;
        updateAspectRatio();
    }

    // a ratio of 0 leaves the measured size alone
    private void updateAspectRatio() {
        setAspectRatio(useMeasuredDimension ? 0 : imageRatio);
    }
}
