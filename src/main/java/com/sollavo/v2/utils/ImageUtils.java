package com.sollavo.v2.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.sollavo.v2.view.RatioImageView;
import com.bralevio.v2.rc.R;

/**
 * Image helpers of the banners: the placeholder of a banner image and its blurred background.
 */
public class ImageUtils {
    // the blur shrinks the image by this much and stretches it back
    private static final int BLUR_SCALE = 8;

    /**
     * The context is not used.
     */
    public ImageUtils(Context context) {
    }

    /**
     * Gives the image the station logo to show until its own image arrives.
     */
    public static void addImg(RatioImageView imageView) {
        imageView.getHierarchy().setPlaceholderImage(R.drawable.logo_station);
    }

    /**
     * A blurred copy of the bitmap, width x height.
     */
    public Bitmap getBlurredBackground(Bitmap bitmap, int width, int height) {
        // Shrinking and then stretching back with filtering gives the blur: 400x200 becomes 50x25
        // and then 400x200 again. Math.max keeps sizes under 8 from becoming 0, which
        // createScaledBitmap rejects.
        Bitmap small = Bitmap.createScaledBitmap(bitmap, Math.max(1, width / BLUR_SCALE), Math.max(1, height / BLUR_SCALE), true);
        return Bitmap.createScaledBitmap(small, width, height, true);
    }

    public static void setBackground(View view, Bitmap bitmap) {
        view.setBackground(new BitmapDrawable(view.getResources(), bitmap));
    }
}
